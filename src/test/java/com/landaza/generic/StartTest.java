/*
 * Checks where SplashScreenActivity sends the member, each time by building the activity under
 * Robolectric and reading the next Intent it starts. The connexion-obligatoire flag served by the
 * local server chooses LoginActivity or MainActivity. A connected member gets MainActivity with
 * the notification bundle passed through and a renewed token. A dns.txt without its serverAPIUrl
 * line leaves the splash on the blocking retry sheet.
 */
package com.landaza.generic;

import android.content.Intent;
import android.os.Bundle;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.SplashScreenActivity;
import com.landaza.generic.manager.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where the splash screen sends the member. */
public class StartTest extends AppTestBase {

    /**
     * The wait uses peek so the intent stays queued while polling; only once it is there does get
     * pop and return it.
     */
    private Intent startedBy(SplashScreenActivity splash) throws Exception {
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void theConnectionFlagChoosesSignInOrMain() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With the default data, connection is mandatory, so a member who is not connected is sent
        // to sign in.
        assertEquals(LoginActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertTrue(ConnectionManager.isConnectionMandatory(context));
        assertTrue(splash.isFinishing());

        // The served flag is rewritten to false. A new splash must then go straight to
        // MainActivity, and the value the app keeps must follow the server.
        writeData("connexion-obligatoire.json", "{\"connexionObligatoire\": false}");
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertFalse(ConnectionManager.isConnectionMandatory(context));
    }

    @Test
    public void aConnectedMemberGetsMainWithTheNotificationBundleAfterRenewal() throws Exception {
        connectMember();
        // This is the token held before the splash runs, kept to show afterwards that the splash
        // replaced it.
        String oldToken = ConnectionManager.getToken(context);
        Bundle link = new Bundle();
        link.putString("extra.url", "/site/boutique");
        // The bundle rides under the same extra key that MainActivity must receive.
        // "/site/boutique" only serves as a marker to find after the hop.
        Intent intent = new Intent(context, SplashScreenActivity.class).putExtra("ExtraBundleFromLogin", link);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        Intent main = startedBy(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/site/boutique", main.getBundleExtra("ExtraBundleFromLogin").getString("extra.url"));
        // A different token proves the splash renewed the session on its way to MainActivity.
        assertNotEquals(oldToken, ConnectionManager.getToken(context));
    }

    @Test
    public void noApiUrlShowsTheBlockingRetrySheet() throws Exception {
        // (?m) makes ^ and $ match at each line, so only the serverAPIUrl line is blanked and the
        // rest of dns.txt is kept.
        writeData("dns.txt", readData("dns.txt").replaceAll("(?m)^serverAPIUrl.*$", ""));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> splash.getSupportFragmentManager().findFragmentByTag("NoInternetBottomSheetBlocking") != null);
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
    }
}
