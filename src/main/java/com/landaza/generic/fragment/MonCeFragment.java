/*
 * Shows a list of pages fetched from the REST service, one row per page. refreshData obtains a
 * Retrofit instance asynchronously and requests the pages with the user's bearer token. The
 * response either feeds dataToItems, triggers a reconnect on 401, or shows the error screen. The
 * fetched list is kept in mCeMenuPageList, saved in the instance state and restored when the view
 * is recreated. A local "User.logged.out" broadcast refreshes the screen while the network is
 * connected.
 */
package com.landaza.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.mikepenz.fastadapter.IItem;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.fastitem.CeMenuPageItem;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.model.CeMenuPage;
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

public class MonCeFragment extends RecyclerFragment {
    @Nullable
    private List<CeMenuPage> mCeMenuPageList;

    private BroadcastReceiver mConnectionReceiver;

    private final String DATA = "data";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy. It refreshes only when the stateful view
        // exists and the network is up.
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStatefulView != null) {
                    if (NetworkUtils.isConnected(context)) {
                        refreshData();
                    }
                }
            }
        };

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mConnectionReceiver,
                    new IntentFilter("User.logged.out"));
        }
    }

    @Override
    public void onDestroy() {
        if (mConnectionReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
            mConnectionReceiver = null;
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public String getTitle() {
        if (LandaZa.getInstance().getResources() == null) {
            return "";
        }
        // The literal is non-empty, so it is returned whenever the app resources exist.
        String title = "Vos infos";
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else {
            return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myBusinessCommitee);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the list saved by onSaveInstanceState; it is not shown until dataToItems runs.
        if (savedInstanceState != null) {
            mCeMenuPageList = savedInstanceState.getParcelableArrayList(DATA);
        }
    }

    @Override
    public void refreshData() {
        // The loading state is skipped while the swipe spinner already shows progress, or when
        // offline.
        if (!mSwipeRefreshLayout.isRefreshing() && NetworkUtils.isConnected(getContext())) {
            mStatefulView.setState(StatefulView.State.LOADING);
        }
        MyRetrofit.getInstance(getContext(), new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                // Each callback returns early once the fragment is detached, because it may fire
                // after the screen is gone.
                if (!isAdded()) {
                    return;
                }

                RestService restService = retrofit.create(RestService.class);
                makeRefreshDataCall(restService);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isAdded()) {
                    return;
                }

                handleErrors();
            }
        });
    }

    private void makeRefreshDataCall(RestService restService) {
        Call<List<CeMenuPage>> call = restService.getCeMenuPages(ConnectionManager.getBearerToken(getContext()));
        call.enqueue(new Callback<List<CeMenuPage>>() {
            @Override
            public void onResponse(@NonNull Call<List<CeMenuPage>> call, @NonNull Response<List<CeMenuPage>> response) {
                if (!isAdded()) {
                    return;
                }

                LoggerUtils.logCallAndResponse(call, response);
                // On success, the refresh timer is told that data arrived. The body replaces the
                // stored list only if it differs, but the rows are rebuilt in both cases. A 401
                // hands over to ConnectionManager.tryReconnect, and any other status or a
                // transport failure shows the error screen.
                if (response.isSuccessful()) {
                    mTimerRefreshManager.dataHaveBeenUpdated();
                    if (mCeMenuPageList == null || !mCeMenuPageList.equals(response.body())) {
                        mCeMenuPageList = response.body();
                        dataToItems();
                    } else {
                        dataToItems();
                    }
                } else if (response.code() == 401) {
                    ConnectionManager.tryReconnect(getActivity(), MonCeFragment.this);
                } else {
                    handleErrors();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<CeMenuPage>> call, @NonNull Throwable t) {
                if (!isAdded()) {
                    return;
                }
                LoggerUtils.logCallAndThrowable(call, t);
                handleErrors();
            }
        });
    }

    @Override
    protected void handleErrors() {
        if (mStatefulView != null) {
            showScreenError();
        }
    }

    @Override
    public void dataToItems() {
        // Builds one row per page with identifiers 0 to n-1, each using this fragment for clicks.
        // A null or empty list shows EMPTY instead.
        if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
            long j = 0;
            List<IItem> items = new ArrayList<>();
            for (CeMenuPage ceMenuPage : mCeMenuPageList) {
                items.add(new CeMenuPageItem().withCeMenuPage(ceMenuPage).withOnClick(MonCeFragment.this).withIdentifier(j));
                j++;
            }
            mItemAdapter.setNewList(items);
            mStatefulView.setState(StatefulView.State.DATA);
        } else if (mStatefulView != null) {
            mStatefulView.setState(StatefulView.State.EMPTY);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored as a parcelable ArrayList under DATA, which onViewCreated reads back.
        if (mCeMenuPageList != null && !mCeMenuPageList.isEmpty()) {
            outState.putParcelableArrayList(DATA, (ArrayList<? extends Parcelable>) mCeMenuPageList);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean needTimerRefresh() {
        return true;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        return R.drawable.ic_mon_ce_new;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return true;
    }


    @Override
    public boolean withDivider() {
        return true;
    }

    @Override
    public String comingFrom() {
        return WebViewActivity.COMING_FROM_ACTIVITIES;
    }
}
