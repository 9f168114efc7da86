/*
 * Drives WebViewActivity with pages from the local server. In the first test, a site login page
 * must ask LoginActivity for a result and, on RESULT_OK, load its back_url with the new token. In
 * the second, a page's 401 must either renew the token and reload, or, once renewal fails, sign
 * out and restart at SplashScreenActivity with the task cleared. In the third, sharing an activity
 * page must log an analytics event and open a chooser. open() builds the launching Intent, while
 * webView() and client() reach the page's WebView and its shadow's client.
 */
package com.landaza.generic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.SplashScreenActivity;
import com.landaza.generic.activity.WebViewActivity;
import com.landaza.generic.manager.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages, their sign-in and session, and a logged share. */
public class WebViewTest extends AppTestBase {

    /**
     * The caller's extras are copied first, then the same URL is put under both the raw and the
     * with-token keys. If extras holds those keys too, these two win.
     */
    private WebViewActivity open(String url, Intent extras) {
        Intent intent = new Intent(context, WebViewActivity.class).putExtras(extras)
                .putExtra("OpenWebViewUrlRawIntent", url)
                .putExtra("OpenWebViewUrlWithTokenIntent", url);
        // setup() takes the activity through create, start and resume, so its first load and any
        // activity it starts have happened by the time it returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void aLoginPageSignsInAndComesBackToBackUrlWithTheToken() throws Exception {
        String base = servers.api().baseUrl();
        // back_url is "/site/voyages" percent-encoded. After sign-in, the page must load that path
        // on the same base with the token appended.
        WebViewActivity web = open(base + "/site/login_site.php?back_url=%2Fsite%2Fvoyages", new Intent());
        ShadowActivity.IntentForResult forResult = shadowOf(web).getNextStartedActivityForResult();
        // WebViewActivity must ask for the sign-in with request code 3.
        assertEquals(3, forResult.requestCode);
        assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // The sign-in screen it asked for, started in the middle of the app, answers RESULT_OK
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forResult.intent).setup().get();
        signIn(login, MEMBER, PASSWORD);
        idleUntil(login::isFinishing);
        // Started for a result, the sign-in screen must report RESULT_OK before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Hands the result to the waiting page as the system would after LoginActivity finished,
        // with no data Intent.
        shadowOf(web).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals(base + "/site/voyages?token=" + ConnectionManager.getToken(context),
                shadowOf(webView(web)).getLastLoadedUrl());
    }

    /** A page's answer as a WebView hands it to onReceivedHttpError. */
    private final WebResourceResponse unauthorized = new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized",
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));

    /**
     * The test calls the client directly instead of loading a page, so this hand-made request
     * stands for a main-frame GET of url with no redirect, gesture or headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void a401RenewsTheSessionOrLogsOut() throws Exception {
        connectMember();
        String token = ConnectionManager.getToken(context);
        String page = servers.api().baseUrl() + "/site/actus";
        WebViewActivity web = open(page, new Intent());

        // Delivered as the WebView would deliver a 401. With members.json still valid, the app
        // must renew the token and reload the page exactly once.
        client(web).onReceivedHttpError(webView(web), request(page), unauthorized);
        idleUntil(() -> shadowOf(webView(web)).getReloadInvocations() == 1);
        assertNotEquals(token, ConnectionManager.getToken(context));

        // The password changed on the site: renewal fails and the app starts over
        writeData("members.json", "[]");
        // members.json is now empty, so the server's isMember matches no one and any renewal login
        // gets 401. This second 401 must therefore end the session.
        client(web).onReceivedHttpError(webView(web), request(page), unauthorized);
        idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent splash = shadowOf(web).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so the restart leaves nothing of the failed
        // page behind it.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(ConnectionManager.isUserConnected(context));
        // After sign-out, the stored username is back to the empty string.
        assertEquals("", ConnectionManager.getUsername(context));
    }

    @Test
    public void sharingAnActivityIsLogged() {
        String page = servers.api().baseUrl() + "/site/sortie-ski";
        // The share flag and COMING_FROM_ACTIVITIES together give the logged activity_shared case
        // checked below.
        Intent extras = new Intent().putExtra("OpenWebViewWithShareIntent", true)
                .putExtra("OpenWebiewWithComingFromIntent", WebViewActivity.COMING_FROM_ACTIVITIES);
        WebViewActivity web = open(page, extras);

        // True means the activity found the share item and handled the click.
        assertTrue(shadowOf(web).clickMenuItem(R.id.share));
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(context).getLoggedEvents();
        // Only the last logged event is checked, so events the page logged earlier do not matter.
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("activity_shared", last.first);
        assertEquals(page, last.second.getString("page_url"));
        // The share goes out through a system chooser rather than straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web).getNextStartedActivity().getAction());
    }
}
