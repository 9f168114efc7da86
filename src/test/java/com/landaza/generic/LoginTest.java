/*
 * Drives LoginActivity under Robolectric by clicking its views, then waits with idleUntil until a
 * bottom sheet is added under its tag or a next activity is recorded. A failed sign-in is checked
 * through the SimpleErrorBottomSheet's title or the sheet's presence, together with
 * ConnectionManager reporting no connected user. A successful one is checked through the
 * MainActivity intent and the stored token, username and password hash. The forgot-password test
 * rewrites dns.txt between its two clicks, so the order of those writes matters.
 */
package com.landaza.generic;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.ui.ServerErrorBottomSheet;
import com.landaza.generic.ui.SimpleErrorBottomSheet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen and its forgot-password link. */
public class LoginTest extends AppTestBase {
    private LoginActivity login;

    @Before
    public void openSignIn() {
        // setup() runs create, start and resume, so the buttons are laid out and clickable before
        // any test touches them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Fragment sheet(String tag) {
        // Sheets are found by the tag they were shown with; null means no sheet with that tag is
        // currently added.
        return login.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean simpleErrorShows(int text) {
        Fragment sheet = sheet("SimpleErrorBottomSheet");
        // The null check must come first because the cast would fail on a missing sheet; a sheet
        // showing another title returns false, so idleUntil keeps polling.
        return sheet != null && login.getString(text).equals(((SimpleErrorBottomSheet) sheet).getTitle());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheirMessage() throws Exception {
        login.findViewById(R.id.signin_button).performClick();
        // Nothing has been typed yet, so the empty-fields message is the one expected, not the
        // credentials error.
        idleUntil(() -> simpleErrorShows(R.string.login_fieldsEmpty));

        signIn(login, MEMBER, "wrong");
        idleUntil(() -> simpleErrorShows(R.string.login_error));
        assertFalse(ConnectionManager.isUserConnected(context));
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenMain() throws Exception {
        signIn(login, MEMBER, PASSWORD);
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(ConnectionManager.getToken(context).isEmpty());
        assertEquals(MEMBER, ConnectionManager.getUsername(context));
        // The SHA-512 the app stored must appear in members.json, which ties the saved hash to the
        // member's recorded password.
        assertTrue(readData("members.json").contains(ConnectionManager.getPasswordSHA512(context)));
    }

    @Test
    public void anUnreachableApiShowsTheRetrySheet() throws Exception {
        servers.api().stop();
        signIn(login, MEMBER, PASSWORD);
        idleUntil(() -> sheet("ServerErrorBottomSheet") != null);
        assertFalse(ConnectionManager.isUserConnected(context));
    }

    @Test
    public void forgotPasswordOpensTheDnsUrlOnceTheKeyIsThere() throws Exception {
        String dns = readData("dns.txt");
        // The (?m) flag makes ^ and $ match at each line, so only the line starting with
        // forgetPasswordUrl is blanked and the rest of dns.txt is kept.
        writeData("dns.txt", dns.replaceAll("(?m)^forgetPasswordUrl.*$", ""));
        login.findViewById(R.id.forgot_textview).performClick();
        idleUntil(() -> sheet("ServerErrorBottomSheet") != null);

        // The key is published: the sheet's retry taps the link again
        writeData("dns.txt", dns);
        ((ServerErrorBottomSheet) sheet("ServerErrorBottomSheet")).getDialog().findViewById(R.id.retry_button).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected link is the API base URL with the path appended, so the test fails if the
        // opened address points anywhere else.
        assertEquals(servers.api().baseUrl() + "/site/mot-de-passe-oublie", browser.getDataString());
    }
}
