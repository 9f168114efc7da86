/*
 * Hosts the four tab fragments in one container and switches between them by hiding and showing,
 * so each tab keeps its state. Every bottom-navigation selection, whether tapped or set from code,
 * goes through showTab; only real taps are logged. On a fresh start the activity starts the user
 * and order syncs when a member is signed in, then applies any deep-link bundle from the intent.
 * The fragments call back through FragmentListener to open the login screen or switch to the
 * orders tab, and a successful login result starts the syncs again.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.landaza.generic.R;
import com.landaza.generic.enums.DeepLinkTab;
import com.landaza.generic.fragment.ActuFragment;
import com.landaza.generic.fragment.MesDossiersFragment;
import com.landaza.generic.fragment.MonCeFragment;
import com.landaza.generic.fragment.MonCompteFragment;
import com.landaza.generic.fragment.RecyclerFragment;
import com.landaza.generic.interfaces.FragmentListener;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.receiver.NotificationInterceptor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The main screen: the four tabs under a bottom navigation, and the deep links of a notification
 */
public class MainActivity extends BaseActivity implements FragmentListener {

    /**
     * initTabs finds the restored fragments by these tags after recreation. A tag that doesn't
     * match the one used in add would give null, and the setListener calls would then fail.
     */
    private static final String TAG_NEWS = "tab.news";
    private static final String TAG_MY_CE = "tab.myCE";
    private static final String TAG_MY_FILES = "tab.myFiles";
    private static final String TAG_MY_ACCOUNT = "tab.myAccount";

    private BottomNavigationView mBottomNavigation;
    private RecyclerFragment mActuFragment;
    private RecyclerFragment mMonCeFragment;
    private RecyclerFragment mMesDossiersFragment;
    private RecyclerFragment mMonCompteFragment;
    /**
     * Always one of the four tab fragments: the one that is not hidden.
     */
    private RecyclerFragment mCurrentFragment;
    // A tab selected by the app, not tapped: no tap event
    private boolean mSelectingFromCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before the deep link is handled, because handleDeepLink needs mCurrentFragment and
        // the fragments already added.
        initTabs(savedInstanceState);

        mBottomNavigation = findViewById(R.id.bottom_navigation);
        mBottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (!mSelectingFromCode) {
                    logTabTap(item.getItemId());
                }
                showTab(fragmentForTab(item.getItemId()));
                return true;
            }
        });

        // Only on a fresh start; a recreated activity repeats neither the syncs nor the deep link.
        if (savedInstanceState == null) {
            if (ConnectionManager.isUserConnected(this)) {
                startSyncs();
            }

            Bundle deepLink = getIntent().getBundleExtra("ExtraBundleFromLogin");
            if (deepLink != null) {
                handleDeepLink(deepLink);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts: every RESULT_OK restarts the syncs, and cancelled results do
        // nothing.
        if (resultCode == RESULT_OK) {
            // Signed in from a tab
            startSyncs();
        }
    }

    //region FragmentListener
    @Override
    public void callLoginForResult(int requestCode, @Nullable Bundle extras, @NonNull Function1<? super Exception, Unit> completion) {
        Bundle bundle = new Bundle();
        // The login screen gets this flag in addition to the caller's extras, which are added
        // afterwards and may overwrite it.
        bundle.putBoolean("LoginInTheMiddleOfTheApp", true);
        if (extras != null) {
            bundle.putAll(extras);
        }
        LoginDelegate.Companion.startLoginActivityForResult(this, requestCode, bundle, 0, completion);
    }

    @Override
    public void switchToMyOrdersTab() {
        // selectTab runs the navigation listener, which shows the tab without logging a tap.
        selectTab(R.id.tab_my_files);
    }
    //endregion

    //region Tabs

    /**
     * Adds each tab fragment once (the fragment manager keeps them across a rotation), the news tab shown
     */
    private void initTabs(@Nullable Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mActuFragment = new ActuFragment();
            mMonCeFragment = new MonCeFragment();
            mMesDossiersFragment = new MesDossiersFragment();
            mMonCompteFragment = new MonCompteFragment();
            // Now, so that a deep link can open a page through a tab fragment
            fragmentManager.beginTransaction()
                    .add(R.id.main_container, mActuFragment, TAG_NEWS)
                    .add(R.id.main_container, mMonCeFragment, TAG_MY_CE).hide(mMonCeFragment)
                    .add(R.id.main_container, mMesDossiersFragment, TAG_MY_FILES).hide(mMesDossiersFragment)
                    .add(R.id.main_container, mMonCompteFragment, TAG_MY_ACCOUNT).hide(mMonCompteFragment)
                    .commitNow();
            // The news fragment is the only one not hidden in the transaction above.
            mCurrentFragment = mActuFragment;
        } else {
            mActuFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(TAG_NEWS);
            mMonCeFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(TAG_MY_CE);
            mMesDossiersFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(TAG_MY_FILES);
            mMonCompteFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(TAG_MY_ACCOUNT);
            mCurrentFragment = mActuFragment;
            // The fragment manager restores each fragment's hidden state. The last non-hidden
            // fragment in this array becomes current, and news remains current if all are hidden.
            for (RecyclerFragment fragment : new RecyclerFragment[]{mActuFragment, mMonCeFragment, mMesDossiersFragment, mMonCompteFragment}) {
                if (!fragment.isHidden()) {
                    mCurrentFragment = fragment;
                }
            }
        }

        // Set on fresh and restored fragments alike, so each calls back into this activity
        // instance, including after recreation.
        mActuFragment.setListener(this);
        mMonCeFragment.setListener(this);
        mMesDossiersFragment.setListener(this);
        mMonCompteFragment.setListener(this);
        setTitle(mCurrentFragment.getTitle());
    }

    /**
     * Any other id, including the news tab, gives the news fragment.
     */
    private RecyclerFragment fragmentForTab(int tabId) {
        if (tabId == R.id.tab_my_ce) {
            return mMonCeFragment;
        } else if (tabId == R.id.tab_my_files) {
            return mMesDossiersFragment;
        } else if (tabId == R.id.tab_my_account) {
            return mMonCompteFragment;
        }
        return mActuFragment;
    }

    private void logTabTap(int tabId) {
        if (tabId == R.id.tab_my_ce) {
            EventLogManager.INSTANCE.logActivitiesTabTap();
        } else if (tabId == R.id.tab_my_files) {
            EventLogManager.INSTANCE.logOrdersTabTap();
        } else if (tabId == R.id.tab_my_account) {
            EventLogManager.INSTANCE.logAccountTabTap();
        } else {
            EventLogManager.INSTANCE.logNewsTabTap();
        }
    }

    private void showTab(RecyclerFragment fragment) {
        // Selecting the current tab again runs no transaction and only refreshes the title.
        if (fragment != mCurrentFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // commit is asynchronous, unlike commitNow in initTabs; mCurrentFragment is updated at
            // once regardless.
            transaction.hide(mCurrentFragment).show(fragment).commit();
            mCurrentFragment = fragment;
        }
        setTitle(fragment.getTitle());
    }

    private void selectTab(int tabId) {
        // The navigation listener runs inside setSelectedItemId, so the flag is true only while it
        // runs, and the selection is not logged as a tap.
        mSelectingFromCode = true;
        mBottomNavigation.setSelectedItemId(tabId);
        mSelectingFromCode = false;
    }
    //endregion

    //region Syncs and deep links
    /**
     * Forced: a sync left running by an earlier session (a 401 that could not be renewed logs out
     * without ending it) must not keep the new member's data from coming
     */
    private void startSyncs() {
        // Forced through the second argument.
        UserSyncManager.getInstance().synchronize(this, true, null);
        OrderSyncManager.getInstance().synchronize(this, true, null);
    }

    /**
     * The bundle NotificationInterceptor built: a tab to show, an app page to open in that tab,
     * a shop page or an external link
     */
    private void handleDeepLink(Bundle deepLink) {
        String tabName = deepLink.getString(NotificationInterceptor.EXTRA_TAB);
        String url = deepLink.getString(NotificationInterceptor.EXTRA_URL);
        // There is no shop tab here: a shop tab stays on the news tab, its app pages open as shop pages
        boolean shopTab = DeepLinkTab.SHOP.getTabName().equals(tabName);

        // A null, unknown or shop tab name gives null, so the tab stays as it is, which is news on
        // a fresh start.
        Integer tabId = tabIdFor(tabName);
        if (tabId != null) {
            selectTab(tabId);
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Cases in order: an app page outside a shop tab opens in the current tab fragment. An app
        // page in a shop tab, or any shop page, opens through openShopPage. An external link goes
        // to ACTION_VIEW. A URL without any flag does nothing.
        if (deepLink.getBoolean(NotificationInterceptor.EXTRA_IS_APP_PAGE, false) && !shopTab) {
            // The tab fragment adds the token and its own origin
            mCurrentFragment.openWebView("", url, false);
        } else if (deepLink.getBoolean(NotificationInterceptor.EXTRA_IS_SHOP_PAGE, false)
                || deepLink.getBoolean(NotificationInterceptor.EXTRA_IS_APP_PAGE, false)) {
            openShopPage(url);
        } else if (deepLink.getBoolean(NotificationInterceptor.EXTRA_IS_EXTERNAL_LINK, false)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Nullable
    private Integer tabIdFor(@Nullable String tabName) {
        if (DeepLinkTab.NEWS.getTabName().equals(tabName)) {
            return R.id.tab_news;
        } else if (DeepLinkTab.MY_CE.getTabName().equals(tabName)) {
            return R.id.tab_my_ce;
        } else if (DeepLinkTab.MY_FILES.getTabName().equals(tabName)) {
            return R.id.tab_my_files;
        } else if (DeepLinkTab.MY_PROFILE.getTabName().equals(tabName)) {
            return R.id.tab_my_account;
        }
        return null;
    }

    /**
     * A shop page opens as the tabs open theirs (RecyclerFragment.openWebView), coming from benefits
     */
    private void openShopPage(String url) {
        String token = ConnectionManager.getToken(this);
        // Example: "/page?a=1" becomes "/page?a=1&token=T&info=applicationCe", and "/page" becomes
        // "/page?token=T&info=applicationCe". With nobody signed in, T is "".
        String urlWithToken = url + (url.contains("?") ? "&" : "?") + "token=" + token + "&info=applicationCe";

        Intent intent = new Intent(this, WebViewActivity.class);
        // The extra keys are spelled exactly as they stand here; each must match the key
        // WebViewActivity reads.
        intent.putExtra("OpenWebViewTitleIntent", "");
        intent.putExtra("OpenWebViewUrlWithTokenIntent", urlWithToken);
        intent.putExtra("OpenWebViewUrlRawIntent", url);
        intent.putExtra("OpenWebiewWithComingFromIntent", WebViewActivity.COMING_FROM_BENEFITS);
        intent.putExtra("OpenWebViewWithShareIntent", true);
        startActivity(intent);
    }
    //endregion
}
