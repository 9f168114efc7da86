/*
 * Checks the single-sign-on start of the app under Robolectric. In the first test, the splash
 * screen must hand off to WebLoginActivity with an SSO address, which the WebView loads. A real
 * form post to the local server then returns a redirect to the app's scheme, and the WebView
 * client must take that URL, keep its token and open MainActivity. The second test makes the SSO
 * address data unreadable and expects the blocking retry sheet instead of any navigation. Both
 * tests stop at their first assertion unless the build set BuildConfig.USE_SSO.
 */
package com.landaza.generic;

import android.content.Intent;
import android.webkit.WebView;

import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.SplashScreenActivity;
import com.landaza.generic.activity.WebLoginActivity;
import com.landaza.generic.manager.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs in the SSO build only: mvn -B test -Dlandaza.useSso=true -Dtest=SsoTest (see README). */
public class SsoTest extends AppTestBase {

    @Test
    public void signInGoesThroughTheSsoPageAndKeepsItsAppToken() throws Exception {
        assertTrue("built with -Dlandaza.useSso=true", BuildConfig.USE_SSO);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // from inside the lambda once the wait ends.
        idleUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(WebLoginActivity.class.getName(), started[0].getComponent().getClassName());
        // The SSO page address travels as this extra. The same value is checked as the WebView's
        // loaded URL and then posted to directly.
        String ssoUrl = started[0].getStringExtra("OpenWebViewUrlWithTokenIntent");

        WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, started[0]).setup().get();
        WebView webView = login.findViewById(R.id.webview);
        assertEquals(ssoUrl, shadowOf(webView).getLastLoadedUrl());

        // The member fills the page's form; the page sends the browser to the app's scheme
        HttpURLConnection form = (HttpURLConnection) new URL(ssoUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable on this
        // connection.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // The server's sso() hashes this password with SHA-512 before matching members.json,
            // so PASSWORD is sent in plain text. The fields are not URL-encoded here, so they must
            // not hold characters that form decoding changes.
            out.write(("username=" + MEMBER + "&password=" + PASSWORD).getBytes("UTF-8"));
        }
        // The server answers 302 only when the credentials match; a wrong pair gets 401 with the
        // form again.
        assertEquals(302, form.getResponseCode());
        String appUrl = form.getHeaderField("Location");

        // True means the client handled the scheme URL itself rather than letting the WebView load
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, appUrl));
        // 9 is the length of "appToken=", so the substring is just the token after it, which must
        // equal the one the app stored.
        assertEquals(appUrl.substring(appUrl.indexOf("appToken=") + 9), ConnectionManager.getToken(context));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anSsoAddressErrorShowsTheBlockingRetrySheet() throws Exception {
        assertTrue("built with -Dlandaza.useSso=true", BuildConfig.USE_SSO);
        // "{" fails to parse in the server's json(), and handle() turns that RuntimeException into
        // a 500 for the SSO address request.
        writeData("single-sign-on-url", "{"); // not readable: the server answers 500
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> splash.getSupportFragmentManager().findFragmentByTag("NoInternetBottomSheetBlocking") != null);
        // peek leaves the queue untouched; no started activity and no finish mean the splash stays
        // behind the sheet.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
