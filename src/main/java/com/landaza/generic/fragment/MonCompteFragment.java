/*
 * Shows the user's account as a list of card items built from a live Realm query, and handles
 * login, logout, pull-to-refresh and links that open web pages. refreshData runs on resume and
 * when either of two local broadcasts arrives: a user sync update or a logout. When a user is
 * connected, refreshData creates one Realm result with a change listener that calls dataToItems.
 * dataToItems chooses a StatefulView state from whether the result holds a user and from the
 * UserSyncManager status; when the status is OK or FAILED, updateList rebuilds the whole adapter
 * list. Receivers registered in onCreate are unregistered in onDestroy, and the Realm listener is
 * removed on logout and on destroy.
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
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.extensions.FragmentManagerExtKt;
import com.landaza.generic.fastitem.AppVersionFastItem;
import com.landaza.generic.fastitem.UserFastItem;
import com.landaza.generic.fastitem.UserLegalFastItem;
import com.landaza.generic.fastitem.UserLogoutFastItem;
import com.landaza.generic.fastitem.UserModifiyInfoFastItem;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.BaseSyncManager;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.model.Data;
import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.ui.StatefulView;
import com.landaza.generic.utils.StringUtils;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Fragment handling user profile
 */

public class MonCompteFragment extends RecyclerFragment
        implements StatefulView.StatefulViewListener {


    /**
     * Live Realm query for the user. refreshData creates it only when it is null and attaches
     * exactly one change listener; logout sets it back to null so the next refresh builds a fresh
     * query.
     */
    private RealmResults<User> mUserResult;

    /**
     * Cached once in onCreate and passed to every UserFastItem that updateList builds.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Re-runs refreshData whenever UserSyncManager.USER_SYNC_UPDATE is broadcast, so the sync
     * status shown follows the sync.
     */
    private BroadcastReceiver mSyncStatusReceiver;
    /**
     * Reacts to the "User.logged.out" broadcast, which this fragment itself sends when the user
     * logs out and the connection is optional.
     */
    private BroadcastReceiver mConnectionReceiver;

    /**
     * Shared by the logout item. A click only opens a confirmation dialog; the logout itself runs
     * in the dialog's positive callback.
     */
    private View.OnClickListener logout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog builder needs a context, so a click that arrives while detached is
            // ignored.
            if (getContext() == null) {
                return;
            }
            // Confirmation box
            final MaterialDialog logoutPopup = new MaterialDialog.Builder(getContext())
                    .title(R.string.myProfile_logout_title)
                    .content(R.string.myProfile_logout_message)
                    .positiveText(R.string.myProfile_logout_confirmation)
                    .positiveColorRes(android.R.color.holo_red_light)
                    .negativeText(R.string.common_cancel)

                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // The Realm listener is dropped and the field nulled before user data is
                        // cleared. Later changes to the stored user then cannot refill the list
                        // through this result, and the next refreshData creates a new query.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Remove Realm Change Listener
                            if (mUserResult != null) {
                                mUserResult.removeAllChangeListeners();
                                mUserResult = null;
                            }
                            // Empty data list
                            mItemAdapter.clear();

                            // Clean user data stored in Realm and server if necessary
                            if (ConnectionManager.isConnectionMandatory(getActivity())) {
                                // The connection is mandatory, we have to call the back to log out
                                ConnectionManager.logOut(getActivity());
                            } else {
                                // The connection is optional, we just have to clear user data and notify other tabs
                                ConnectionManager.logOutWithoutShowingLoginPage(getActivity());
                                // This fragment's own mConnectionReceiver also receives this
                                // broadcast and re-runs refreshData, so this screen updates along
                                // with the other tabs.
                                LocalBroadcastManager.getInstance(getContext())
                                        .sendBroadcast(new Intent("User.logged.out"));
                            }
                        }
                    })
                    .show();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the fragment context in onCreate, so it exists before any list is built.
        mLayoutInflater = LayoutInflater.from(getContext());
        // Instantiate receivers
        mSyncStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update the fragment when sync status is received
                refreshData();
            }
        };
        // refreshData uses mStatefulView, so a logout broadcast that arrives while it is null is
        // ignored instead of refreshing.
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStatefulView != null) {
                    refreshData();
                }
            }
        };
        // The receivers are registered in onCreate rather than onResume, so they keep running
        // while the fragment is paused, until onDestroy. If no context is available, neither is
        // registered.
        if (getContext() != null) {
            // Registers listeners
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mSyncStatusReceiver, new IntentFilter(UserSyncManager.USER_SYNC_UPDATE));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mConnectionReceiver, new IntentFilter("User.logged.out"));
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onDestroy() {
        // Unregistering uses the fragment context; the whole step is skipped when getContext()
        // returns null.
        if (getContext() != null) {
            if (mSyncStatusReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncStatusReceiver);
                mSyncStatusReceiver = null;
            }
            if (mConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
        }
        // Stops Realm from calling dataToItems on a fragment that is being destroyed.
        if (mUserResult != null) {
            mUserResult.removeAllChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sends StatefulView callbacks, such as the connection button click, to this fragment.
        mStatefulView.setListener(this);
    }

    // -----------------------------------
    //  INIT
    // -----------------------------------

    @Override
    @NonNull
    public String getTitle() {
        // Returns an empty title when the application resources are not available.
        if (LandaZa.getInstance().getResources() == null) {
            return "";
        } else {
            // The literal title takes precedence; the tabBar_title_myAccount string resource is
            // used only when this literal is empty.
            String title = "Mon Compte";
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
            return LandaZa.getInstance().getResources().getString(R.string.tabBar_title_myAccount);
        }
    }

    /**
     * When no user is connected, shows NO_CONNECTION without touching the Realm result. When a
     * user is connected, it makes sure the result and its single listener exist, then renders at
     * once, because the listener only fires on later changes.
     */
    @Override
    public void refreshData() {
        if (getContext() == null) {
            return;
        }

        if (!ConnectionManager.isUserConnected(getContext())) {
            // We display No connection view if the user is not logged in
            mStatefulView.setState(StatefulView.State.NO_CONNECTION);
        } else {
            // We fetch the user info from Realm
            if (mUserResult == null) {
                // We only want one listener
                mUserResult = RealmManager.getUser();
                // The listener calls dataToItems, not refreshData, so a Realm update re-renders
                // the list without checking the connection again.
                mUserResult.addChangeListener((results -> dataToItems()));
            }
            dataToItems();
        }
    }

    /**
     * The swipe gesture only starts executeSwipeToRefresh; the spinner is cleared in its sync
     * callback.
     */
    @Override
    protected void initSwipeRefresh() {
        // The actual refresh work happens in executeSwipeToRefresh().

        mSwipeRefreshLayout.setOnRefreshListener(() -> executeSwipeToRefresh());
    }

    private void executeSwipeToRefresh() {
        // Requests a user sync with the flag set to true; the lambda runs when the sync ends.
        UserSyncManager.getInstance().synchronize(
                getActivity(),
                true,
                () -> {
                    // The fragment may have been detached while the sync ran, so the callback
                    // stops before it touches any views.
                    if (!isAdded()) {
                        return;
                    }
                    // The error dialog appears only when the sync failed while data is already on
                    // screen; with no data, dataToItems shows the ERROR state instead. The first
                    // action restarts the spinner and retries, and the second switches to the
                    // orders tab.
                    if (UserSyncManager.getInstance().getSyncStatus() ==
                            BaseSyncManager.SyncStatus.FAILED &&
                            mStatefulView.getState() == StatefulView.State.DATA) {
                        // Inform problem with data
                        if(getActivity() != null) {
                            FragmentManagerExtKt.showNoInternetError(
                                    getFragmentManager(),
                                    () -> {
                                        mSwipeRefreshLayout.setRefreshing(true);
                                        executeSwipeToRefresh();
                                        return null;
                                    },
                                    () -> {
                                        switchToMyOrdersTab();
                                        return null;
                                    }, false, true);
                        }
                    }
                    // After data is fetched we update layout to idle state
                    mSwipeRefreshLayout.setRefreshing(false);
                });
    }


    /**
     * Example traces: connected, empty result, status IN_PROGRESS and no swipe in progress gives
     * LOADING; the same during a swipe leaves the current state. Connected with a stored user
     * while IN_PROGRESS changes nothing until a later OK or FAILED update. Not connected with
     * status OK builds the list with only the fixed items. The && is evaluated before the ||.
     */
    @Override
    public void dataToItems() {
        if (getContext() == null) {
            return;
        }
        // Check that user data is available or that no user is connected
        if (mUserResult != null && !mUserResult.isEmpty() ||
                !ConnectionManager.isUserConnected(getContext())) {
            // We have user result in Realm
            if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK ||
                    UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {

                updateList();
            }

        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.OK) {
            // No user data
            mStatefulView.setState(StatefulView.State.EMPTY);
        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.FAILED) {
            // Sync failed
            mStatefulView.setState(StatefulView.State.ERROR);
        } else if (UserSyncManager.getInstance().getSyncStatus() == BaseSyncManager.SyncStatus.IN_PROGRESS &&
                !mSwipeRefreshLayout.isRefreshing()) {
            // Show loading view only for the first fetch
            mStatefulView.setState(StatefulView.State.LOADING);
        }

    }

    /**
     * Rebuilds every item on each call and hands out identifiers in order from 0. Example: with
     * all five user sections present, they take 0 to 4, then the modify item 5, legal 6, logout 7
     * and version 8. If the company section is empty, the family section takes 2 and every later
     * item moves down by one.
     */
    private void updateList() {

        // Fill in the items and the sections
        List items = new ArrayList<>();
        long identifier = 0;

        // Only the first User in the result is shown.
        if (mUserResult != null && !mUserResult.isEmpty()) {
            User user = mUserResult.first();
            if (user != null) {
                List<Data> datas;
                // Profil infos section

                datas = new ArrayList<>();
                datas.add(new Data(user.getCivilityFirstNameAndLastName()));
                datas.add(new Data(user.getBirthdateString(getContext())));

                // A section is added only if isSectionEmpty finds at least one entry whose text is
                // not empty.
                if (!isSectionEmpty(datas)) {
                    items.add(new UserFastItem()
                            .withInflater(mLayoutInflater)
                            .withTitle(getString(R.string.user_sectionTitle_myProfile))
                            .withData(datas)
                            .withIdentifier(identifier++));
                }

                // Contact infos section

                datas = new ArrayList<>();
                datas.add(new Data(user.getAddresses()));
                datas.add(new Data(user.getCityAndZip()));

                if (!isSectionEmpty(datas)) {
                    items.add(new UserFastItem()
                            .withInflater(mLayoutInflater)
                            .withTitle(getString(R.string.user_sectionTitle_contactInformation))
                            .withData(datas)
                            .withIdentifier(identifier++));
                }


                // Company infos section

                datas = new ArrayList<>();
                datas.add(new Data(user.getStatut()));
                datas.add(new Data(user.getSite()));
                datas.add(new Data(user.getService()));

                if (!isSectionEmpty(datas)) {
                    items.add(new UserFastItem()
                            .withInflater(mLayoutInflater)
                            .withTitle(getString(R.string.user_sectionTitle_myCompany))
                            .withData(datas)
                            .withIdentifier(identifier++));
                }

                // Family infos section

                datas = new ArrayList<>();
                datas.add(new Data(user.getSituation()));
                datas.add(new Data(user.getRighString(getContext())));
                datas.add(new Data(user.getChildString(getContext())));

                if (!isSectionEmpty(datas)) {
                    items.add(new UserFastItem()
                            .withInflater(mLayoutInflater)
                            .withTitle(getString(R.string.user_sectionTitle_myFamilly))
                            .withData(datas)
                            .withIdentifier(identifier++));
                }

                // Personal info section

                datas = new ArrayList<>();
                // The two-argument Data pairs a label from string resources with the user's value
                // for that field.
                datas.add(new Data(getString(R.string.user_workPhone_title), user.getWorkPhone()));
                datas.add(new Data(getString(R.string.user_personalPhone_title), user.getPersonalPhone()));
                datas.add(new Data(getString(R.string.user_cellPhone_title), user.getMobilePhone()));
                datas.add(new Data(getString(R.string.user_workEmail_title), user.getWorkEmail()));
                datas.add(new Data(getString(R.string.user_personalEmail_title), user.getPersonalEmail()));

                if (!isSectionEmpty(datas)) {
                    items.add(new UserFastItem()
                            .withInflater(mLayoutInflater)
                            .withTitle(getString(R.string.user_sectionTitle_contactMe))
                            .withData(datas)
                            .withIdentifier(identifier++));
                }
            }
        }

        // Modify my profile box

        items.add(new UserModifiyInfoFastItem()
                .withOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is looked up under "myAccountUrl" at click time. On success it
                        // is logged and opened with an empty title; on failure, showBottomError is
                        // given the clicked view.
                        DnsManager.getInstance().findUrlFromDns(getContext(), "myAccountUrl", new GetUrlCallback() {
                            @Override
                            public void onUrlFound(String urlFound) {
                                EventLogManager.INSTANCE.logWorkCouncilWebsite(urlFound);
                                openWebView("", urlFound, false);
                            }

                            @Override
                            public void onError(String error, int statusCode) {
                                showBottomError(v);
                            }
                        });
                    }
                })
                .withIdentifier(identifier++));

        // Privacy policy and terms and condition

        items.add(new UserLegalFastItem()
                .withPrivacyClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The privacy and terms links both look up "serverUrl" and add a path from
                        // string resources before opening it; a failed lookup goes to
                        // showBottomError with the clicked view.
                        DnsManager.getInstance().findUrlFromDns(getContext(), "serverUrl", new GetUrlCallback() {
                            @Override
                            public void onUrlFound(String urlFound) {
                                openWebView(getString(R.string.my_account_privacy_policy_row), urlFound + getString(R.string.my_account_privacy_policy_path), false);
                            }

                            @Override
                            public void onError(String error, int statusCode) {
                                showBottomError(v);
                            }
                        });
                    }
                }).withTermsClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DnsManager.getInstance().findUrlFromDns(getContext(), "serverUrl", new GetUrlCallback() {
                            @Override
                            public void onUrlFound(String urlFound) {
                                openWebView(getString(R.string.my_account_terms_and_condition_row), urlFound + getString(R.string.my_account_terms_and_condition_path), false
                                );
                            }

                            @Override
                            public void onError(String error, int statusCode) {
                                showBottomError(v);
                            }
                        });
                    }
                })
                .withIdentifier(identifier++));

        // Logout button

        items.add(new UserLogoutFastItem()
                .withLogout(logout)
                .withIdentifier(identifier++));

        // App version

        items.add(new AppVersionFastItem()
                .withIdentifier(identifier++));

        // setNewList replaces the whole list. The state is set only when it is not already DATA,
        // so repeated rebuilds do not set the same state again.
        mItemAdapter.setNewList(items);
        if (mStatefulView.getState() != StatefulView.State.DATA) {
            mStatefulView.setState(StatefulView.State.DATA);
        }

    }

    // -----------------------------------
    //  ACTIONS
    // -----------------------------------

    @Override
    public void onConnectionBtnClick() {
        // Does nothing when no listener is attached.
        if (mListener != null) {
            // LOADING is shown while login runs. The callback always returns the view to
            // NO_CONNECTION, and on error it first shows a dialog whose retry calls this method
            // again.
            mStatefulView.setState(StatefulView.State.LOADING);
            mListener.callLoginForResult(
                    3,
                    null,
                    (error) -> {
                        if (error != null) {
                            FragmentManagerExtKt.showNoInternetError(
                                    getFragmentManager(),
                                    () -> {
                                        onConnectionBtnClick();
                                        return Unit.INSTANCE;
                                    },
                                    null,
                                    true,
                                    false);
                        }
                        mStatefulView.setState(StatefulView.State.NO_CONNECTION);
                        return Unit.INSTANCE;
                    }
            );
        }
    }

    // -----------------------------------
    //  HELPER
    // -----------------------------------

    /**
     * Helper method allowing to determine if a given section is empty
     *
     * @param datas Section datas
     * @return Is section empty?
     */
    private boolean isSectionEmpty(List<Data> datas) {
        // Returns true only when every entry's text is empty according to StringUtils.isEmpty, and
        // also for an empty list. Once a non-empty text is found, the flag stays false. Example:
        // texts "" and "Paris" give false.
        boolean isEmpty = true;
        for (Data data : datas) {
            if (isEmpty && StringUtils.isEmpty(data.getText())) {
                // We continue
            } else {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    @Override
    public String comingFrom() {
        // The value WebViewActivity receives to identify this account screen as the caller.
        return WebViewActivity.COMING_FROM_ACCOUNT;
    }

    /**
     * Returns false, so the base class's timer-based refresh does not run for this screen.
     */
    @Override
    public boolean needTimerRefresh() {
        return false;
    }

    @Override
    public boolean needRetrieveConnectionManager() {
        return false;
    }

    /**
     * Returns true so the list is drawn with dividers between items.
     */
    @Override
    public boolean withDivider() {
        return true;
    }

    @Override
    public int getPlaceHolderDrawableRes() {
        // Drawable resource this screen returns from getPlaceHolderDrawableRes.
        return R.drawable.ic_mon_compte_new;
    }
}
