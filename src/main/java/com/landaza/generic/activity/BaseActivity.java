/*
 * Wraps every subclass layout inside a shared base layout, so setContentView and addContentView
 * put content into a container from R.layout.activity_base instead of replacing the whole window
 * content. The base layout is inflated lazily on the first content call and reused afterwards.
 * Lifecycle hooks record the resumed activity in the LandaZa singleton, forward start, stop and
 * new-intent events to Batch, and lock phones to portrait. Subclasses also get a progress toggle
 * that finds a bar by id, and a Google Play update check that shows a non-cancelable download
 * dialog.
 */
package com.landaza.generic.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.batch.android.Batch;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.ui.LBContentLoadingProgressBar;

/**
 * BaseActivity
 * <p>
 * Generic Base Activity
 */

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set once the base layout has been inflated, so ensureSubDecor inflates it only once per
     * activity instance.
     */
    private boolean mSubDecorInitialized;
    /**
     * Receives all subclass content; null until ensureSubDecor first runs, which is why every
     * content method calls it first.
     */
    private ViewGroup mBaseContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock screen to portrait in mobile
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**************************************************************************
     * Layout
     **************************************************************************/

    /**
     * Set the Activity's layout ensuring that the base Activity layout is
     * correctly inflated
     *
     * @param layoutResID layout resource id
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        ensureSubDecor();
        // Clearing first makes each setContentView call replace earlier content rather than stack
        // a second layout on top of it.
        mBaseContainer.removeAllViews();
        // Passing the container as root attaches the inflated views to it and gives them layout
        // params from that container.
        LayoutInflater.from(this).inflate(layoutResID, mBaseContainer);
    }

    /**
     * Set the Activity's layout ensuring that the base Activity layout is
     * correctly inflated
     *
     * @param view view to set inside the base layout
     */
    @Override
    public void setContentView(View view) {
        ensureSubDecor();
        mBaseContainer.removeAllViews();
        mBaseContainer.addView(view);
    }

    /**
     * Set the Activity's layout ensuring that the base Activity layout is
     * correctly inflated
     *
     * @param view   view to set inside the base layout
     * @param params LayoutParams for the xml file layout
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        mBaseContainer.removeAllViews();
        mBaseContainer.addView(view, params);
    }

    /**
     * Add a view to the Activity's layout ensuring that the base Activity
     * layout is correctly inflated
     *
     * @param view   view to add inside the base layout
     * @param params LayoutParams for the xml file layout
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        // Unlike the setContentView overloads, this keeps the existing children and appends to
        // them.
        mBaseContainer.addView(view, params);
    }

    /**
     * Create the generic base layout
     */
    private void ensureSubDecor() {
        if (!mSubDecorInitialized) {
            // Must call the superclass version: this.setContentView would call ensureSubDecor
            // again before the flag is set and recurse without end.
            super.setContentView(R.layout.activity_base);
            mSubDecorInitialized = true;
            // Looked up only after the base layout is in place; base_container must be a
            // ViewGroup.
            mBaseContainer = findViewById(R.id.base_container);
        }
    }

    /**************************************************************************
     * Life cycle
     **************************************************************************/

    @Override
    protected void onResume() {
        super.onResume();
        // Stores this activity in the shared singleton so other code can reach whichever screen is
        // in front.
        LandaZa.getInstance().currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the reference only if it still points here, so another activity that has already
        // registered itself is not cleared.
        if (LandaZa.getInstance().currentActivity == this) {
            LandaZa.getInstance().currentActivity = null;
        }
    }

    /**************************************************************************
     * Progress
     **************************************************************************/

    public void showLoading(boolean loading) {
        // Looked up on every call, so the bar only has to exist in the current layout; when no
        // view has R.id.progress_bar the call does nothing.
        LBContentLoadingProgressBar progressBar = findViewById(R.id.progress_bar);
        if (progressBar != null) {
            if (loading) {
                progressBar.show();
            } else {
                progressBar.hide();
            }
        }
    }

    /**************************************************************************
     * Navigation & Back
     **************************************************************************/

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs before the default up handling, so up always closes this screen.
        finish();
        return super.onSupportNavigateUp();
    }

    /**************************************************************************
     * Batch
     **************************************************************************/

    @Override
    protected void onStart() {
        super.onStart();
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        // Batch is told before super.onStop, the reverse of onStart, where it is told after
        // super.onStart.
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onStop(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    /**************************************************************************
     * Utils
     **************************************************************************/

    protected void checkAppVersion() {
        // Starts an asynchronous lookup of the latest Google Play version; the result only arrives
        // through the listener below.
        AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(this)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .withListener(new AppUpdaterUtils.UpdateListener() {
                    @Override
                    public void onSuccess(final Update update, Boolean isUpdateAvailable) {
                        if (isUpdateAvailable) {
                            // cancelable(false) means the dialog cannot be dismissed by back or an
                            // outside tap; only the download button acts on it.
                            new MaterialDialog.Builder(BaseActivity.this)
                                    .cancelable(false)
                                    .title(R.string.appupdater_title)
                                    .content(getString(R.string.appupdater_description,
                                            update.getLatestVersion(), getString(R.string.app_name)))
                                    .positiveText(R.string.appupdater_download)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            // Opens the update's download URL in whatever app
                                            // handles ACTION_VIEW for it.
                                            browserIntent.setData(Uri.parse(update.getUrlToDownload().toString()));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onFailed(AppUpdaterError error) {
                    }
                });
        appUpdaterUtils.start();
    }
}
