/*
 * Shows a news screen built from two chained REST calls: the home page header first, then the list
 * of info flashes. The results live in mHomePageHeader and mInfoFlashList. Network callbacks and
 * state restore write these fields, while dataToItems and onSaveInstanceState read them.
 * dataToItems turns them into one header row followed by one row per flash. A local
 * "User.logged.out" broadcast triggers refreshData again while the view exists and the network is
 * up. Error responses switch the stateful view to its error screen, and a 401 response hands
 * control to ConnectionManager.tryReconnect.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.fastitem.HeaderFastItem;
import com.landaza.generic.fastitem.InfoFashFastItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.HomePageHeader;
import com.landaza.generic.model.InfoFlash;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.LoggerUtils;
import com.landaza.generic.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ActuFragment extends RecyclerFragment {

    private static final String HEADER = "header";
    private static final String INFO_FLASH = "infoflash";

    private HomePageHeader mHomePageHeader;
    private List<InfoFlash> mInfoFlashList;
    private BroadcastReceiver mConnectionReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads the data when the user logs out and the network is available
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The mStatefulView check skips reloads that arrive before the view exists or
                // after it is gone, since refreshData changes that view's state.
                if (mStatefulView != null && NetworkUtils.isConnected(context)) {
                    refreshData();
                }
            }
        };

        // If no context is attached yet, the receiver is never registered, and onDestroy then only
        // unregisters when a context is present.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mConnectionReceiver, new IntentFilter("User.logged.out"));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here and clearing the field stops later broadcasts from reaching a
        // destroyed fragment.
        if (mConnectionReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each key may be absent, because onSaveInstanceState skips a null header and a null or
        // empty list; a missing key leaves that field null.
        if (savedInstanceState != null) {
            mHomePageHeader = savedInstanceState.getParcelable(HEADER);
            mInfoFlashList = savedInstanceState.getParcelableArrayList(INFO_FLASH);
        }
    }

    @Override
    public void refreshData() {
        // The full LOADING state is shown only when the swipe spinner is not already showing and
        // the device is online, so a pull-to-refresh keeps its own indicator.
        if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext())) {
            mStatefulView.setState(StatefulView.State.LOADING);
        }

        MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                // The Retrofit instance arrives asynchronously, so the fragment may have been
                // detached by then; the isAdded check then drops the result.
                if (!isAdded()) return;

                makeRefreshDataCall(retrofit.create(RestService.class));
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isAdded()) return;

                handleErrors();
            }
        });
    }

    private void makeRefreshDataCall(final RestService restService) {
        restService.getHomePage(ConnectionManager.getBearerToken(getContext())).enqueue(new Callback<HomePageHeader>() {
            @Override
            public void onResponse(@NonNull Call<HomePageHeader> call, @NonNull Response<HomePageHeader> response) {
                if (!isAdded()) return;

                LoggerUtils.logCallAndResponse(call, response);

                // This runs before the status check, so any HTTP response, including an error,
                // counts as an update for the refresh timer.
                mTimerRefreshManager.dataHaveBeenUpdated();

                if (response.isSuccessful()) {
                    mHomePageHeader = response.body();
                    // The info flash request starts only after a successful header response, and
                    // it receives that header for the comparison made when the flashes return.
                    getInfoFlashes(restService, response.body());
                } else if (response.code() == 401) {
                    // A 401 means the token was refused; reconnecting is left to
                    // ConnectionManager, which receives this fragment.
                    ConnectionManager.tryReconnect(getActivity(), ActuFragment.this);
                } else {
                    handleErrors();
                }
            }

            @Override
            public void onFailure(@NonNull Call<HomePageHeader> call, @NonNull Throwable t) {
                if (!isAdded()) return;

                LoggerUtils.logCallAndThrowable(call, t);
                handleErrors();
            }
        });
    }

    @Override
    protected void handleErrors() {
        if (mStatefulView != null)
            showScreenError();
    }

    /**
     * Nothing is fetched without a context, because the bearer token is read from it.
     */
    private void getInfoFlashes(RestService restClient, final HomePageHeader headerResult) {
        if (getContext() == null) return;
        restClient.getInfoFlashes(ConnectionManager.getBearerToken(getContext())).enqueue(new Callback<List<InfoFlash>>() {
            @Override
            public void onResponse(@NonNull Call<List<InfoFlash>> call, @NonNull Response<List<InfoFlash>> response) {
                LoggerUtils.logCallAndResponse(call, response);

                if (response.isSuccessful()) {
                    mTimerRefreshManager.dataHaveBeenUpdated();

                    // If the stored header and list are both non-null and equal to the new
                    // results, the existing list object is kept; otherwise the response body
                    // replaces it. Both branches rebuild the rows.
                    if (mHomePageHeader != null && mInfoFlashList != null && mHomePageHeader.equals(headerResult) && mInfoFlashList.equals(response.body())) {
                        dataToItems();
                    } else {
                        mInfoFlashList = response.body();
                        dataToItems();
                    }
                } else if (response.code() == 401) {
                    ConnectionManager.tryReconnect(getActivity(), ActuFragment.this);
                } else {
                    handleErrors();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<InfoFlash>> call, @NonNull Throwable t) {
                LoggerUtils.logCallAndThrowable(call, t);
                handleErrors();
            }
        });
    }

    @Override
    public void dataToItems() {
        // The EMPTY state is used only when there is no header and no flashes. A missing header
        // alongside some flashes still produces a header row, carrying a null header.
        if (mHomePageHeader == null && (mInfoFlashList == null || mInfoFlashList.isEmpty())) {
            if (mStatefulView != null) mStatefulView.setState(StatefulView.State.EMPTY);
            return;
        }

        List genericItemList = new ArrayList<>();

        // The header always gets identifier 0 and the flashes get 1..n in list order, so every row
        // id is unique; for example, three flashes get ids 1, 2 and 3.
        genericItemList.add(new HeaderFastItem()
                .withHomePageHeader(mHomePageHeader)
                .withOnClick(this)
                .withIdentifier(0));

        if (mInfoFlashList != null && !mInfoFlashList.isEmpty()) {
            long i = 1;
            for (InfoFlash infoFlash : mInfoFlashList) {
                genericItemList.add(new InfoFashFastItem()
                        .withInfoFlash(infoFlash)
                        .withOnClick(this)
                        .withIdentifier(i));
                i++;
            }
        }

        // The whole adapter list is replaced, not merged, and only then does the view switch to
        // DATA.
        mItemAdapter.setNewList(genericItemList);
        mStatefulView.setState(StatefulView.State.DATA);
    }

    @NonNull
    @Override
    public String getTitle() {
        if (LandaZa.getInstance().getResources() != null) {
            // The literal is non-empty, so while resources are available the title is that
            // literal; the string resource is used only when the literal is empty.
            return TextUtils.isEmpty("À la une") ? LandaZa.getInstance().getResources().getString(R.string.tabBar_title_news) : "À la une";
        }

        return "";
    }

    @Override
    public boolean withDivider() {
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mHomePageHeader != null) {
            outState.putParcelable(HEADER, mHomePageHeader);
        }
        if (mInfoFlashList != null && !mInfoFlashList.isEmpty()) {
            // The cast needs the stored list to be an ArrayList, because Bundle only accepts that
            // type for parcelable lists.
            outState.putParcelableArrayList(INFO_FLASH, (ArrayList) mInfoFlashList);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public String comingFrom() {
        return WebViewActivity.COMING_FROM_NEWS;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_actu_new;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return true;
    }

    @Override
    public boolean needTimerRefresh() {
        return true;
    }
}
