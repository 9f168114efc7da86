package com.landaza.generic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.landaza.generic.utils.NetworkUtils;

/**
 * Broadcast receiver tracking wifi / data changes and showing the connectivity status
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Toast.makeText(context, NetworkUtils.getConnectivityStatusString(context), Toast.LENGTH_SHORT).show();
    }
}
