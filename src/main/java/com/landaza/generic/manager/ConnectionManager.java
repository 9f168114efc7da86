/*
 * Keeps the member's session in the default shared preferences: the token, the username and the
 * SHA-512 password hash. Being connected means only having a non-empty token. The stored username
 * and hash let tryReconnect sign in again through Retrofit and replace the token. Logging out
 * clears the user and order sync managers' data and their sync timestamps along with the session
 * keys, then either restarts at the splash screen or stays on the current screen.
 */
package com.landaza.generic.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.landaza.generic.activity.SplashScreenActivityKt;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Le gestionnaire de la session de l'adhérent : jeton, identifiant et mot de passe haché
 */
public class ConnectionManager {
    private static final String KEY_TOKEN = "key.Connection.Token";
    private static final String KEY_USERNAME = "key.Connection.Username";
    private static final String KEY_PASSWORD_SHA512 = "key.Connection.PasswordSHA512";
    // Stored by SplashScreenActivity
    private static final String KEY_CONNECTION_MANDATORY = "key.Connection.Mandatory";

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores the session; a null username or password (SSO sign-in) is stored as absent
     */
    public static void saveConnectionData(Context context, @Nullable String username, @Nullable String passwordSHA512, String token) {
        SharedPreferences.Editor editor = getPrefs(context).edit().putString(KEY_TOKEN, token);
        if (username != null) {
            editor.putString(KEY_USERNAME, username);
        } else {
            editor.remove(KEY_USERNAME);
        }
        if (passwordSHA512 != null) {
            editor.putString(KEY_PASSWORD_SHA512, passwordSHA512);
        } else {
            editor.remove(KEY_PASSWORD_SHA512);
        }
        editor.apply();
    }

    public static boolean isUserConnected(Context context) {
        // TextUtils.isEmpty treats the "" default for a missing token as not connected.
        return !TextUtils.isEmpty(getToken(context));
    }

    /**
     * @return the token, "" when nobody is connected
     */
    @NonNull
    public static String getToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, "");
    }

    /**
     * @return the Authorization header value, or null without a token so that Retrofit leaves the header out
     */
    @Nullable
    public static String getBearerToken(Context context) {
        // For example, token "abc" gives "Bearer abc".
        return isUserConnected(context) ? "Bearer " + getToken(context) : null;
    }

    @NonNull
    public static String getUsername(Context context) {
        return getPrefs(context).getString(KEY_USERNAME, "");
    }

    @NonNull
    public static String getPasswordSHA512(Context context) {
        return getPrefs(context).getString(KEY_PASSWORD_SHA512, "");
    }

    public static boolean isConnectionMandatory(Context context) {
        // false when the splash screen has never stored the flag.
        return getPrefs(context).getBoolean(KEY_CONNECTION_MANDATORY, false);
    }

    /**
     * Signs in again with the stored username and hash and stores the new token
     */
    public static void tryReconnect(final Context context, final ReconnectionInterface callback) {
        final String username = getUsername(context);
        final String passwordSHA512 = getPasswordSHA512(context);
        // Nothing to sign in again with, e.g. after an SSO sign-in
        if (username.isEmpty() || passwordSHA512.isEmpty()) {
            callback.onFailure();
            return;
        }
        MyRetrofit.getInstance(context, true, new GetRetrofitCallback() {
            @Override
            public void onSuccess(Retrofit retrofit) {
                RestService restService = retrofit.create(RestService.class);
                restService.signIn(new LoginBody(username, passwordSHA512)).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // Success needs a 2xx response, a body and a non-empty token. Anything
                        // else reports failure and leaves the stored session as it was.
                        if (response.isSuccessful() && response.body() != null
                                && !TextUtils.isEmpty(response.body().getToken())) {
                            // The same username and hash are stored again; only the token changes.
                            saveConnectionData(context, username, passwordSHA512, response.body().getToken());
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                        // A network or conversion failure is logged and reported like a refused
                        // sign-in.
                        LoggerUtils.logCallAndThrowable(call, t);
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure();
            }
        });
    }

    /**
     * Forgets the session and the member's data, then starts over at the splash screen
     */
    public static void logOut(Activity activity) {
        // The session is cleared before the splash screen starts, so that screen finds nobody
        // signed in.
        logOutWithoutShowingLoginPage(activity);
        SplashScreenActivityKt.startSplashScreenActivity(activity);
    }

    /**
     * Forgets the session and the member's data, staying on the current screen
     */
    public static void logOutWithoutShowingLoginPage(Activity activity) {
        UserSyncManager userSyncManager = UserSyncManager.getInstance();
        OrderSyncManager orderSyncManager = OrderSyncManager.getInstance();
        // The data is cleared and the timestamp keys removed together. BaseSyncManager reads a
        // missing timestamp as 0, so the next member's first sync fetches everything.
        userSyncManager.clearData();
        orderSyncManager.clearData();
        // apply updates the in-memory preferences at once and writes them to disk later, so
        // isUserConnected is already false when this method returns.
        getPrefs(activity).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD_SHA512)
                .remove(userSyncManager.getTimestampSharedPrefsKey())
                .remove(orderSyncManager.getTimestampSharedPrefsKey())
                .apply();
    }
}
