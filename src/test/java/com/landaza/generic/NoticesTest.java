/*
 * Checks two notices: a toast naming the network state after each connectivity broadcast, and an
 * update dialog when the store page lists a newer version than the app's. Each case changes one
 * input, the ConnectivityManager shadow or the store page file, then runs the looper and reads the
 * latest toast or dialog.
 */
package com.landaza.generic;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.landaza.generic.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity toast and the update prompt. */
public class NoticesTest extends AppTestBase {

    @Test
    public void aConnectivityChangeToastsTheNewState() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active Wi-Fi network that is connected and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle runs the receiver queued by the broadcast, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.network_status_wifi), ShadowToast.getTextOfLatestToast());

        // A null active network stands for no connection at all, giving the network_status_none
        // toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.network_status_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerStoreVersionPromptsTheUpdate() throws Exception {
        // The store shows the app's own version: no prompt
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A fixed wait is used because the absence of a dialog cannot be polled for; 1.5 s passes
        // with no prompt.
        idleFor(1500);
        assertNull(ShadowDialog.getLatestDialog());

        String page = "store/com.landaza.generic.html";
        // Replacing ">1.0.0<" with ">1.1.0<" changes only the version text between tags on the
        // store page.
        writeData(page, readData(page).replace(">1.0.0<", ">1.1.0<"));
        Robolectric.buildActivity(LoginActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.appupdater_title), dialog.getTitleView().getText().toString());
    }
}
