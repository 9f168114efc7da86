/*
 * Base class for list screens. onCreateView inflates a shared layout, wires the swipe-refresh,
 * recycler, stateful view and retry/error view, then either calls refreshData or shows a
 * full-screen error when the subclass requires a connection and the device is offline. An optional
 * TimerRefreshManager calls refreshData when it reports stale data; its last-update timestamp is
 * saved in onSaveInstanceState and restored in onViewCreated. Failures go through handleErrors,
 * which shows a bottom dialog when data is already visible and a full-screen error state
 * otherwise. Retry actions rerun refreshData, and "my orders" actions are forwarded to the
 * FragmentListener.
 */
package com.landaza.generic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.landaza.generic.R;
import com.landaza.generic.activity.PdfSliderActivity;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.extensions.FragmentManagerExtKt;
import com.landaza.generic.interfaces.ButtonListener;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.TimerRefreshManager;
import com.landaza.generic.ui.RetryAndOrderErrorView;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerFragment extends BaseFragment implements ButtonListener, ReconnectionInterface {
    /**
     * Bundle key under which the timer manager's last-update timestamp is saved and restored.
     */
    private static final String TIME_REFRESH = "timeRefresh";
    /**
     * Replaced by a new adapter in initRecycler each time onCreateView runs, and null before the
     * first view is built.
     */
    @Nullable
    protected FastItemAdapter<IItem> mItemAdapter;
    /**
     * Set through setListener and possibly never set, so every use is null-checked.
     */
    @Nullable
    protected FragmentListener mListener;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected RetryAndOrderErrorView retryAndOrderErrorView;
    protected StatefulView mStatefulView;
    /**
     * Created in onCreateView only when needTimerRefresh() is true, or in onViewCreated when
     * restoring saved state.
     */
    protected TimerRefreshManager mTimerRefreshManager;

    //region Lifecycle
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title is set here only if the fragment is already visible; onResume sets it again on
        // later resumes.
        if (isVisible() && getActivity() != null)
            getActivity().setTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_base, container, false);

        // The null check keeps the existing manager and its timestamp when onCreateView runs again
        // on the same instance.
        if (needTimerRefresh() && mTimerRefreshManager == null)
            mTimerRefreshManager = new TimerRefreshManager() {
                @Override
                public void needToRefresh() {
                    refreshData();
                }
            };

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        initSwipeRefresh();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mStatefulView = view.findViewById(R.id.stateful_view);
        retryAndOrderErrorView = view.findViewById(R.id.no_internet_connection_view);
        // Must run after the findViewById calls above, because it hands those views to the
        // stateful view.
        initStatefulView();
        initRecycler();
        initRetryAndOrderErrorView();
        // When a connection is required and the device is offline, no load is attempted and the
        // screen shows the no-internet state; swipe-refresh is enabled only on the online path.
        if (needRetrieveConnectionManager()) {
            if (NetworkUtils.isConnected(getContext())) {
                mSwipeRefreshLayout.setEnabled(true);
                refreshData();
            } else {
                showScreenError();
            }
        } else {
            refreshData();
        }
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on restore. If onCreateView made no manager because needTimerRefresh() is false,
        // one is created here so the saved timestamp is kept; its callback reloads only once the
        // stateful view exists.
        if (savedInstanceState != null) {
            if (mTimerRefreshManager == null)
                mTimerRefreshManager = new TimerRefreshManager() {
                    @Override
                    public void needToRefresh() {
                        if (mStatefulView != null)
                            refreshData();
                    }
                };
            // getLong yields 0 when the key is absent, which happens if no manager existed when
            // the state was saved.
            mTimerRefreshManager.setLastUpdateTimestamp(savedInstanceState.getLong(TIME_REFRESH));
        }
    }

    protected void initSwipeRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    /**
     * The error and empty states share the subclass's placeholder drawable, and the no-connection
     * texts come from the sign-in strings.
     */
    protected void initStatefulView() {
        mStatefulView.setRetryAndOrderErrorView(retryAndOrderErrorView);
        mStatefulView.setDataView(mRecyclerView);
        mStatefulView.setSwipeRefreshLayout(mSwipeRefreshLayout);
        mStatefulView.setErrorDrawable(getPlaceHolderDrawableRes());
        mStatefulView.setErrorTitle(getString(R.string.networking_noInternet_message));
        mStatefulView.setEmptyDrawable(getPlaceHolderDrawableRes());
        mStatefulView.setEmptyTitle(getString(R.string.error_unknown_message));
        mStatefulView.setNoConnectionTitle(getString(R.string.login_signIn));
        mStatefulView.setNoConnectionSubtitle(getString(R.string.login_sign_in_subtitle));
    }

    /**
     * A fresh adapter is created for every new view, so items added to an earlier view's adapter
     * are not carried over.
     */
    protected void initRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setClickable(true);
        // The divider follows the layout manager's orientation, which is vertical by default.
        if (withDivider() && getContext() != null) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), llm.getOrientation()));
        }
        mItemAdapter = new FastItemAdapter<>();
        mItemAdapter.withSelectable(true);
        mRecyclerView.setAdapter(mItemAdapter);
    }

    /**
     * Retry reloads the data, and the my-orders button forwards to the listener.
     */
    protected void initRetryAndOrderErrorView() {
        retryAndOrderErrorView.setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });

        retryAndOrderErrorView.setMyOrdersClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMyOrdersTab();
            }
        });
    }

    @Override
    public void setListener(@NonNull FragmentListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void openWebView(String title, String url, boolean isExternalLink) {
        // For internal links, token and info are appended as query parameters, using "&" if the
        // URL already has a query. For example, "/p?a=1" becomes
        // "/p?a=1&token=T&info=applicationCe" and "/p" becomes "/p?token=T&info=applicationCe".
        // External links pass through unchanged.
        String urlWithToken = !isExternalLink ?
                url.contains("?") ?
                        url + "&token=" +
                                ConnectionManager.getToken(getContext()) + "&info=applicationCe" :
                        url + "?token=" +
                                ConnectionManager.getToken(getContext()) + "&info=applicationCe" :
                url;

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("OpenWebViewTitleIntent", title);
        intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
        // The unmodified URL is sent alongside the tokenised one, so the web view receives both.
        intent.putExtra("OpenWebViewUrlRawIntent", url);
        intent.putExtra("OpenWebiewWithComingFromIntent", comingFrom());
        intent.putExtra("OpenWebViewWithShareIntent", true);
        startActivity(intent);
    }

    @Override
    public void openPDF(int position, List<String> urlArray) {
        // If the position is out of range, an empty URL is logged, but the intent still carries
        // the given position.
        String url = "";
        if (urlArray.size() > position)
            url = urlArray.get(position);

        EventLogManager.INSTANCE.logOrdersPdfViewed(url);

        Intent intent = new Intent(getContext(), PdfSliderActivity.class);
        intent.putExtra("Intent.position", position);
        // The cast succeeds only when the caller passes an ArrayList; any other List
        // implementation throws ClassCastException here.
        intent.putStringArrayListExtra("Intent.filePaths", (ArrayList<String>) urlArray);
        startActivity(intent);
    }

    /**
     * ReconnectionInterface outcome: on success the data reloads; on failure the user is logged
     * out.
     */
    @Override
    public void onSuccess() {
        refreshData();
    }

    @Override
    public void onFailure() {
        ConnectionManager.logOut(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the timer manager reload if the data became stale while the fragment was paused.
        if (needTimerRefresh() && mTimerRefreshManager != null) {
            mTimerRefreshManager.refreshDataIfDirty();
        }
        if (isVisible() && getActivity() != null)
            getActivity().setTitle(getTitle());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The timestamp is saved only when a manager exists; otherwise the key is absent on
        // restore.
        if (mTimerRefreshManager != null) {
            outState.putLong(TIME_REFRESH, mTimerRefreshManager.getLastUpdateTimestamp());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tells the manager whether the fragment is shown, so it can track visibility while
        // hidden.
        if (needTimerRefresh() && mTimerRefreshManager != null) {
            mTimerRefreshManager.setVisible(!hidden);
        }
    }
//endregion

    //region Abstract methods
    @DrawableRes
    public abstract int getPlaceHolderDrawableRes();

    /**
     * Subclass hook that converts the loaded data into adapter items.
     */
    public abstract void dataToItems();

    /**
     * Decides whether onCreateView creates a timer manager and whether onResume and
     * onHiddenChanged use it.
     */
    public abstract boolean needTimerRefresh();

    /**
     * When true, the first load in onCreateView runs only if the device is connected.
     */
    public abstract boolean needRetrieveConnectionManager();

    public abstract boolean withDivider();

    /**
     * Passed to WebViewActivity as the coming-from extra.
     */
    public abstract String comingFrom();
    //endregion

    //region Protected Methods
    protected void switchToMyOrdersTab() {
        if (mListener != null)
            mListener.switchToMyOrdersTab();
    }

    /**
     * If the list is already showing data, the error appears as a bottom dialog over it; in any
     * other state the whole screen switches to the retry/error view.
     */
    protected void handleErrors() {
        if (mStatefulView != null) {
            if (mStatefulView.getState() == StatefulView.State.DATA) {
                showBottomError(null);
            } else {
                showScreenError();
            }
        }
    }

    /**
     * Chooses between the server-error and no-internet variants based on connectivity at the
     * moment of the call.
     */
    protected void showScreenError() {
        if (mStatefulView != null) {
            if (NetworkUtils.isConnected(getContext())) {
                mStatefulView.setRetryAndOrderViewState(RetryAndOrderErrorView.ViewState.SERVER_ERROR);
                mStatefulView.setState(StatefulView.State.RETRY_AND_ORDER_VIEW_STATE);
            } else {
                mStatefulView.setRetryAndOrderViewState(RetryAndOrderErrorView.ViewState.NO_INTERNET_ERROR);
                mStatefulView.setState(StatefulView.State.RETRY_AND_ORDER_VIEW_STATE);
            }
        }
    }

    /**
     * If view is non-null, retry clicks that view instead of reloading. Both branches install the
     * same retry and my-orders callbacks and differ only in the dialog shown, picked by current
     * connectivity. The lambdas return null to satisfy the extension's function types.
     */
    protected void showBottomError(final View view) {
        if (getActivity() != null) {
            // Stops any running refresh spinner before the dialog appears.
            mSwipeRefreshLayout.setRefreshing(false);

            if (NetworkUtils.isConnected(getContext())) {
                FragmentManagerExtKt.showServerError(getFragmentManager(),
                        () -> {
                            if (mStatefulView != null) {
                                if (view != null)
                                    view.performClick();
                                else {
                                    if (NetworkUtils.isConnected(getContext())) {
                                        mSwipeRefreshLayout.setEnabled(true);
                                        refreshData();
                                    } else {
                                        // Still offline on retry, so the bottom error is shown
                                        // again rather than attempting a load.
                                        showBottomError(null);
                                    }

                                }
                            }
                            return null;
                        },
                        () -> {
                            switchToMyOrdersTab();
                            return null;
                        },
                        false, true);
            } else {
                FragmentManagerExtKt.showNoInternetError(getFragmentManager(),
                        () -> {
                            if (mStatefulView != null) {
                                if (view != null)
                                    view.performClick();
                                else {
                                    if (NetworkUtils.isConnected(getContext())) {
                                        mSwipeRefreshLayout.setEnabled(true);
                                        refreshData();
                                    } else {
                                        showBottomError(null);
                                    }

                                }
                            }
                            return null;
                        },
                        () -> {
                            switchToMyOrdersTab();
                            return null;
                        },
                        false, true);
            }
        }
    }
    //endregion
}
