/*
 * Keeps the signed-in user's local copy in step with the server through one shared instance built
 * on BaseSyncManager. fetch gets a Retrofit client, asks for the user changed since the last
 * timestamp and hands the result to the SyncCompletion. That result goes through onProgress and
 * then done, or through done alone. saveData and clearData write to or wipe the Realm store.
 * Status changes go out as a local broadcast so screens can refresh. The inherited mRequestId and
 * mSyncStatus fields are shared with the base class and decide whether a response still counts.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.interfaces.SyncCompletion;
import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Le gestionnaire de sychronisation des données utilisateur
 */

public class UserSyncManager extends BaseSyncManager<User> {
    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the same
     * sync state.
     */
    private static UserSyncManager ourInstance;
    /**
     * Action of the local broadcast sent on each status change; receivers must register for this
     * exact string.
     */
    public static String USER_SYNC_UPDATE = "UserSyncUpdate";

    /**
     * Returns the one instance, building it lazily the first time.
     */
    public static UserSyncManager getInstance() {
        if (ourInstance == null)
            ourInstance = new UserSyncManager();
        return ourInstance;
    }

    private UserSyncManager() {
        super();
    }

    @Override
    void syncStatusDidUpdate(Context context) {
        // Sends an Intent with no extras, so receivers learn only that something changed and must
        // read the current status themselves.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(USER_SYNC_UPDATE));
    }

    @Override
    void saveData(List<User> data) {
        // Only the first element is stored, so the list must hold at least one user; an empty list
        // makes get(0) throw.
        RealmManager.saveUser(data.get(0));
    }

    @Override
    void clearData() {
        RealmManager.deleteUser();
    }

    @Override
    void fetch(final FragmentActivity activity, final long lastUpdateTimestamp, final int page, final String requestId, final SyncCompletion<User> completion) {
        MyRetrofit.getInstance(activity, new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                RestService restService = retrofit.create(RestService.class);

                // The bearer token and lastUpdateTimestamp are read when the call is built, so a
                // retry after reconnection rebuilds the call and picks up the new token.
                Call<List<User>> call = restService.getUser(ConnectionManager.getBearerToken(activity), lastUpdateTimestamp);

                call.enqueue(new Callback<List<User>>() {

                    @Override
                    public void onResponse(@NonNull Call<List<User>> call, @NonNull Response<List<User>> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // A response whose requestId no longer matches mRequestId belongs to an
                        // older request; it skips onProgress and only reports done with the second
                        // flag set to true.
                        if (requestId.equals(mRequestId)) {
                            if(response.isSuccessful() && response.body() != null) {
                                // The header value is kept as text and parsed below. A non-numeric
                                // value would make Long.valueOf throw NumberFormatException.
                                String serverTimestamp = response.headers().get("X-server-timestamp");

                                // An empty list sends nothing to onProgress, but done is still
                                // called below.
                                if (!response.body().isEmpty()) {
                                    completion.onProgress(response.body(), page);
                                }

                                if (serverTimestamp != null)
                                    completion.done(Long.valueOf(serverTimestamp), false, null);
                                else
                                    completion.done(null, false, null);
                            } else if (response.code() == 401) {
                                // On 401 the session is renewed and fetch runs again with the same
                                // page and requestId. If renewal fails the user is logged out, and
                                // completion is not called on this path.
                                ConnectionManager.tryReconnect(activity, new ReconnectionInterface() {
                                    @Override
                                    public void onSuccess() {
                                        fetch(activity, lastUpdateTimestamp, page, requestId, completion);
                                    }

                                    @Override
                                    public void onFailure() {
                                        ConnectionManager.logOut(activity);
                                    }
                                });
                            } else {
                                // Other HTTP errors finish with an Error, so the sync fails.
                                completion.done(null, false, new Error("HTTP " + response.code()));
                            }
                        } else {
                            completion.done(null, true, null);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<User>> call, @NonNull Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        // The null check lets callers pass no completion for network failures.
                        if (completion != null)
                            completion.done(null, false, new Error(t));
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                // Marks the sync as failed and broadcasts it before telling the caller, so
                // listeners see the new status even when completion is null.
                mSyncStatus = SyncStatus.FAILED;
                syncStatusDidUpdate(activity);
                if(completion != null)
                    completion.done(null, false, new Error(errorMessage));
            }
        });
    }

    @Override
    String getTimestampSharedPrefsKey() {
        // Fixed key string, the same on every call.
        return "key.User.TimeStamp";
    }
}
