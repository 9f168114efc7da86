package com.landaza.generic.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.interfaces.SyncCompletion;

import java.util.List;
import java.util.UUID;

/**
 * Keeps one kind of data in step with the server: fetches what changed since the stored server
 * timestamp, saves it, and tells the screens how the sync stands.
 */
public abstract class BaseSyncManager<T> {
    public enum SyncStatus { OK, FAILED, IN_PROGRESS }

    /**
     * Id of the running sync; a response carrying another id is superseded.
     */
    String mRequestId;
    /**
     * OK until a sync starts, so stored data shows before the first sync.
     */
    SyncStatus mSyncStatus = SyncStatus.OK;

    public SyncStatus getSyncStatus() {
        return mSyncStatus;
    }

    /**
     * @param force start even while a sync runs (swipe-to-refresh); the running one is superseded.
     *              Without it, a running sync is left alone.
     * @param callback told once the sync has ended; may be null
     */
    public void synchronize(final FragmentActivity activity, boolean force, @Nullable final SyncCallback callback) {
        if (mSyncStatus == SyncStatus.IN_PROGRESS && !force)
            return;

        final String requestId = UUID.randomUUID().toString();
        mRequestId = requestId;
        mSyncStatus = SyncStatus.IN_PROGRESS;
        syncStatusDidUpdate(activity);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final String key = getTimestampSharedPrefsKey();

        fetch(activity, prefs.getLong(key, 0), 1, requestId, new SyncCompletion<T>() {
            @Override
            public void done(Long timeStamp, boolean superseded, Error error) {
                // The second argument is true for a response to a superseded request.
                if (superseded || !requestId.equals(mRequestId))
                    return;

                if (error == null && timeStamp != null)
                    prefs.edit().putLong(key, timeStamp).apply();

                mSyncStatus = error == null ? SyncStatus.OK : SyncStatus.FAILED;
                syncStatusDidUpdate(activity);
                if (callback != null)
                    callback.updateUI();
            }

            @Override
            public void onProgress(List<T> list, int page) {
                if (requestId.equals(mRequestId))
                    saveData(list);
            }
        });
    }

    /**
     * Says that mSyncStatus has changed.
     */
    abstract void syncStatusDidUpdate(Context context);

    abstract void saveData(List<T> data);

    /**
     * Forgets the stored data (logout).
     */
    abstract void clearData();

    /**
     * Fetches what changed since lastUpdateTimestamp; reports through completion.
     */
    abstract void fetch(FragmentActivity activity, long lastUpdateTimestamp, int page, String requestId, SyncCompletion<T> completion);

    /**
     * Preference key of the last server timestamp.
     */
    abstract String getTimestampSharedPrefsKey();
}
