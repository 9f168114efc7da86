/*
 * Shows the signed-in user's orders as a searchable list, with one row per product grouped under a
 * sticky header for each order. refreshData opens a Realm query for orders and calls dataToItems
 * again on every change to it. dataToItems starts the ticket downloads, copies the results out of
 * Realm and hands the copy to FillAdapterAsync, which builds the rows in the background and loads
 * them into the adapter. Local broadcasts for order-sync updates and logout lead back to
 * refreshData, and swipe-to-refresh starts a new sync. The toolbar search query is kept in
 * mSearchString, survives recreation through the saved state, and is reapplied whenever the list
 * is rebuilt.
 */
package com.landaza.generic.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.extensions.FragmentManagerExtKt;
import com.landaza.generic.fastitem.OrderFastItem;
import com.landaza.generic.fastitem.OrderStickyHeaderAdapter;
import com.landaza.generic.interfaces.TicketDownloadCallback;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.TicketDownloadManager;
import com.landaza.generic.model.Order;
import com.landaza.generic.model.Product;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.NetworkUtils;
import com.landaza.generic.utils.StringUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MesDossiersFragment extends RecyclerFragment implements StatefulView.StatefulViewListener {
    /**
     * Both receivers are registered in onCreate and unregistered and nulled in onDestroy, and both
     * only call refreshData.
     */
    private BroadcastReceiver mSyncStatusReceiver;
    private BroadcastReceiver mConnectionReceiver;

    private StickyRecyclerHeadersDecoration mHeadersDecoration;

    private View mSearchPlaceHolder;
    private TextView mSearchTextHolder;

    /**
     * The current search query, where null means no search is active; filtering, list loading and
     * menu restoration all branch on it.
     */
    private String mSearchString;
    private final String SEARCH_SAVE_STATE = "SearchSaveState";
    private final String KEYBOARD_SAVE_STATE = "KeyboardSaveState";
    /**
     * Whether the keyboard was open when state was saved; if false, the restored search view drops
     * focus so the keyboard stays closed.
     */
    private boolean mShowKeyboard = false;

    /**
     * The live Realm query of orders. refreshData creates it lazily while the user is connected
     * and drops it, along with its listeners, when they are not.
     */
    private RealmResults<Order> mOrderResult;

    /**
     * Read by onPrepareOptionsMenu. showNoConnectionLayout flips it and invalidates the menu so
     * the search item is hidden while the no-connection layout shows.
     */
    private boolean mShouldShowSearchIcon = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update the ui
                refreshData();
            }
        };

        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };

        // Registration needs an attached context; without one no receiver is registered. The
        // logout receiver reloads the screen, which moves to the no-connection layout once the
        // user is no longer connected.
        if(getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncStatusReceiver,
                    new IntentFilter(OrderSyncManager.ORDER_SYNC_UPDATE));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver,
                    new IntentFilter("User.logged.out"));
        }
    }

    @Override
    public void onDestroy() {
        if(getContext() != null) {
            if (mSyncStatusReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
                mSyncStatusReceiver = null;
            }
            if (mConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }
        // Detaching the Realm listener stops it from calling dataToItems on a destroyed fragment.
        if (mOrderResult != null) {
            mOrderResult.removeAllChangeListeners();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The query is restored before super builds the view, so onCreateOptionsMenu, which runs
        // later, can put it back into the search view.
        if (savedInstanceState != null) {
            String search = savedInstanceState.getString(SEARCH_SAVE_STATE);
            if (search != null) {
                mSearchString = search;
            }
            mShowKeyboard = savedInstanceState.getBoolean(KEYBOARD_SAVE_STATE);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchPlaceHolder = view.findViewById(R.id.search_place_holder);
        mSearchTextHolder = view.findViewById(R.id.search_text_view);
        // Routes the stateful view's connection button to onConnectionBtnClick.
        mStatefulView.setListener(this);
    }

    @NonNull
    @Override
    public String getTitle() {
        if (LandaZa.getInstance().getResources() == null) {
            return "";
        }
        // The literal is non-empty, so this title is returned whenever the app resources are
        // available.
        String title = "Mes Dossiers";
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else {
            return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myFiles);
        }
    }

    @Override
    protected void initStatefulView() {
        super.initStatefulView();
        mStatefulView.setEmptyTitle(getString(R.string.myFiles_noData));
    }

    @Override
    protected void initRecycler() {
        // The sticky-header adapter wraps the item adapter, so headers come from the same rows.
        // The header decoration is invalidated whenever the wrapped data changes, so outdated
        // headers are not drawn.
        OrderStickyHeaderAdapter stickyAdapter = new OrderStickyHeaderAdapter();

        mItemAdapter = new FastItemAdapter<>();
        mItemAdapter.withSelectable(true);
        mItemAdapter.withFilterPredicate(new IItemAdapter.Predicate<IItem>() {
            @Override
            public boolean filter(IItem item, CharSequence constraint) {
                // Before testing an item, the predicate stores the current query on that item.
                String searchString = constraint.toString();
                OrderFastItem order = (OrderFastItem) item;
                order.withSearchString(searchString);

                return MesDossiersFragment.this.isItemEligibleForFiltering(order, searchString);
            }
        });

        mHeadersDecoration = new StickyRecyclerHeadersDecoration(stickyAdapter);

        stickyAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mHeadersDecoration.invalidateHeaders();
            }
        });

        final StickyRecyclerHeadersTouchListener touchListener =
                new StickyRecyclerHeadersTouchListener(mRecyclerView, mHeadersDecoration);

        // Taps on a sticky header are passed on to the header view's own click handling.
        touchListener.setOnHeaderClickListener(
                new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(View header, int position, long headerId) {
                        header.performClick();
                    }

                });

        // The recycler is configured only when a context is attached; otherwise it gets no
        // adapter, layout manager or decorations.
        if (getContext() != null) {
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setClickable(true);
            mRecyclerView.setAdapter(stickyAdapter.wrap(mItemAdapter));
            mRecyclerView.addItemDecoration(mHeadersDecoration);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

            mRecyclerView.addOnItemTouchListener(touchListener);
        }
    }

    @Override
    public void refreshData() {
        // When disconnected, the Realm query and its listener are dropped so changes stop
        // rebuilding the list, and the no-connection layout is shown.
        if (!ConnectionManager.isUserConnected(getContext())) {
            if (mOrderResult != null) {
                mOrderResult.removeAllChangeListeners();
                mOrderResult = null;
            }
            showNoConnectionLayout(true);
        } else {
            showNoConnectionLayout(false);
            // The query and its listener are created once and reused, so repeated refreshes do not
            // stack listeners. dataToItems is still called directly so the current results show at
            // once.
            if (mOrderResult == null) {
                mOrderResult = RealmManager.getOrders();
                mOrderResult.addChangeListener(new RealmChangeListener<RealmResults<Order>>() {
                    @Override
                    public void onChange(@NonNull RealmResults<Order> orders) {
                        dataToItems();
                    }
                });
            }

            dataToItems();
        }
    }

    @Override
    protected void initSwipeRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                executeSwipeToRefresh();
            }

        });
    }

    private void executeSwipeToRefresh() {
        // Runs a forced sync (second argument true). The completion callback checks isAdded
        // because the fragment may be gone by the time it runs.
        OrderSyncManager.getInstance().synchronize(getActivity(), true, () -> {
            if (!isAdded()) {
                return;
            }
            // Only report a failed sync when data is already displayed
            if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
                // A failure is reported only over displayed data. The server-error dialog is used
                // when the network is up and the no-internet dialog otherwise; both retries
                // restart the spinner and call this method again.
                if (mStatefulView.getState() == StatefulView.State.DATA) {
                    if (getActivity() != null) {
                        if (NetworkUtils.isConnected(getContext())) {
                            FragmentManagerExtKt.showServerError(getFragmentManager(), () -> {
                                mSwipeRefreshLayout.setRefreshing(true);
                                executeSwipeToRefresh();
                                return null;
                            }, null, true, false);
                        } else {
                            FragmentManagerExtKt.showNoInternetError(getFragmentManager(), () -> {
                                mSwipeRefreshLayout.setRefreshing(true);
                                executeSwipeToRefresh();
                                return null;
                            }, null, true, false);
                        }
                    }
                }
            }
            // The spinner is stopped in every case that gets this far, including after a dialog
            // has been shown.
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void dataToItems() {
        if (getContext() == null) {
            return;
        }
        // Check if data found in order manager
        if (mOrderResult != null && !mOrderResult.isEmpty() ||
                !ConnectionManager.isUserConnected(getContext())) {
            // Because && binds tighter than ||, this branch runs when there are results, or
            // whenever the user is not connected. copyFromRealm hands an unmanaged copy to the
            // background task, since managed Realm objects may only be read on the thread that
            // produced them.
            downloadFiles();
            new FillAdapterAsync().execute(RealmManager.getRealmSharedInstance().copyFromRealm(mOrderResult));
        // If data are not found and the connection was ok
        } else {
            // Check if request is finished
            if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK) {
                mStatefulView.setState(StatefulView.State.EMPTY);
            } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
                mStatefulView.setState(StatefulView.State.ERROR);
            } else if (OrderSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.IN_PROGRESS &&
                        !mSwipeRefreshLayout.isRefreshing()) {
                mStatefulView.setState(StatefulView.State.LOADING);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        if (getActivity() != null) {
            // The search view uses the activity's searchable info, full width and no submit
            // button. Each text change is stored and filtered at once, so a submit is left
            // unhandled.
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setSubmitButtonEnabled(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mSearchString = newText;
                    filter(newText);
                    return true;
                }
            });

            // A saved query expands the view and sets the text without submitting it. Focus is
            // cleared unless the keyboard was open, so the keyboard stays closed after recreation.
            if (mSearchString != null) {
                searchView.setIconified(false);
                searchView.setQuery(mSearchString, false);

                if (!mShowKeyboard) {
                    searchView.clearFocus();
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.item_search).setVisible(mShouldShowSearchIcon);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // isAcceptingText reports whether an input method is attached to a text field, and is used
        // here as the sign that the keyboard is shown. Both values are saved only when an activity
        // is attached.
        boolean isKeyboardShown = false;
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            isKeyboardShown = inputMethodManager.isAcceptingText();

            outState.putBoolean(KEYBOARD_SAVE_STATE, isKeyboardShown);
            outState.putString(SEARCH_SAVE_STATE, mSearchString);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConnectionBtnClick() {
        if(mListener != null) {
            // Whether or not login fails, the state is set to NO_CONNECTION afterwards. On an
            // error, a no-internet dialog offers to run this method again.
            mListener.callLoginForResult(3, null, error -> {
                if (error != null) {
                    FragmentManagerExtKt.showNoInternetError(getFragmentManager(), () -> {
                        onConnectionBtnClick();
                        return Unit.INSTANCE;
                    }, null, true, false);
                }
                mStatefulView.setState(StatefulView.State.NO_CONNECTION);
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public boolean needTimerRefresh() {
        return false;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_dossier_new;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return false;
    }

    /**
     * Builds the adapter rows off the main thread from the detached order list passed in by
     * dataToItems.
     */
    private class FillAdapterAsync extends AsyncTask<List<Order>, Void, List<IItem>> {
        @Override
        protected List<IItem> doInBackground(List<Order>... args) {
            List<Order> orders = args[0];
            List<IItem> items = new ArrayList<>();
            // Creates one row per product, flattened across orders, each carrying its order's
            // header data. Identifiers count up from 0 across the whole list; for example, orders
            // with two products and one product give rows 0, 1 and 2.
            long j = 0;
            for (Order order : orders) {
                for (Product product : order.getProducts()) {
                    items.add(new OrderFastItem()
                            .withTitle(product.getLabel())
                            .withTickets(product.getDownloadEBilletsUrls())
                            .withButtonListener(MesDossiersFragment.this)
                            .withOrderNumber(order.getOrderNumber())
                            .withHeaderTitle(order.getOrderName(getContext()))
                            .withHeaderDate(order.getDate())
                            .withHeaderUrl(order.getUrl())
                            .withIdentifier(j));
                    j++;
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<IItem> items) {
            super.onPostExecute(items);


            // With a search active, the new rows replace the filter's source list and the query is
            // reapplied, so the visible list stays filtered. Otherwise the adapter list is
            // replaced directly.
            if (mSearchString != null) {
                ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).clear();
                ((ItemAdapter.ItemFilter) mItemAdapter.getItemFilter()).add(items);
                filter(mSearchString);
            } else {
                mItemAdapter.setNewList(items);
            }

            // Switches to DATA only when rows exist; an empty list leaves the current state as it
            // was.
            if (mStatefulView.getState() != StatefulView.State.DATA) {
                if (!items.isEmpty()) {
                    mStatefulView.setState(StatefulView.State.DATA);
                }
            }
        }
    }

    @Override
    public boolean withDivider() { return true; }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, which reads mShouldShowSearchIcon.
     * Leaving the no-connection layout sets no state here; dataToItems does that.
     */
    private void showNoConnectionLayout(boolean showLayout) {
        mShouldShowSearchIcon = !showLayout;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (showLayout) {
            mStatefulView.setState(StatefulView.State.NO_CONNECTION);
        }
    }

    private void filter (String filter) {
        // The query is lower-cased and stripped of diacritical marks before filtering, so "Été"
        // becomes "ete", while the no-results text shows the query as typed.
        final String normalizedFilter = StringUtils.removeDiacriticalMarks(filter.toLowerCase());
        String backPlaceHolderText = getString(R.string.common_noResults) + " \"" + filter + "\"";
        mSearchTextHolder.setText(backPlaceHolderText);
        // The adapter's item filter runs the predicate set in initRecycler, and its callback
        // reports how many rows remain.
        mItemAdapter.getItemFilter().filter(normalizedFilter, count -> {
            showPlaceHolderIfNeeded(count, filter);
        });
    }


    /**
     * Resets every item's stored search string, reapplies an empty filter, and marks search as
     * inactive by nulling mSearchString.
     */
    private void clearSearch() {
        //empty string in search filter string of every item
        for (IItem item : mItemAdapter.getAdapterItems()) {
            ((OrderFastItem) item).withSearchString("");
        }
        //clear the filter with last empty string
        mItemAdapter.filter("");
        mSearchString = null;
    }

    /**
     * Shows the no-results placeholder when nothing matches, and an empty query ends the search
     * through clearSearch. Headers are invalidated because the grouping changes with the filtered
     * rows.
     */
    private void showPlaceHolderIfNeeded(int itemsCount, String search) {
        if (itemsCount == 0) {
            mSearchPlaceHolder.setVisibility(View.VISIBLE);
        } else {
            mSearchPlaceHolder.setVisibility(View.GONE);
        }
        if (search.equals("")) {
            clearSearch();
        }
        mHeadersDecoration.invalidateHeaders();
    }

    /**
     * Returns true when neither the treated header title nor the treated product title contains
     * the query, compared in lower case. The filter predicate returns this value for each item.
     */
    private boolean isItemEligibleForFiltering(OrderFastItem item, String filter) {
        return (!item.mHeaderTitleTreated.toLowerCase().contains(filter.toLowerCase()) &&
                 !item.mTitleTreated.toLowerCase().contains(filter.toLowerCase()));
    }

    /**
     * Starts a download for every ticket URL of every product in the live results; each finished
     * download redraws the whole list.
     */
    private void downloadFiles() {
        for (Order order : mOrderResult) {
            for (Product product : order.getProducts()) {
                for (String url : product.getDownloadEBilletsUrls()) {
                    if (getContext() != null) {
                        TicketDownloadManager.download(getContext(), url, new TicketDownloadCallback() {
                            @Override
                            public void done() {
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public String comingFrom() {
        return WebViewActivity.COMING_FROM_ORDERS;
    }
}
