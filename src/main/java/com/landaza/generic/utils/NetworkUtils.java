package com.landaza.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landaza.generic.R;

import retrofit2.Retrofit;

/**
 * Network state helpers
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * @return true when the device has a connected network; a null context (detached fragment) is not connected
     */
    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the text telling how the device is connected: Wi-Fi, mobile data or not at all
     */
    public static String getConnectivityStatusString(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return context.getString(R.string.network_status_wifi);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return context.getString(R.string.network_status_mobile);
            }
        }
        return context.getString(R.string.network_status_none);
    }

    /**
     * The Retrofit for anonymous calls when the DNS has no anonymous URL: the connected API serves them too
     */
    public static Retrofit getNewBaseUrl(Retrofit retrofit) {
        return retrofit;
    }
}
