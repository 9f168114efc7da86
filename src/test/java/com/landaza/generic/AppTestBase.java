package com.landaza.generic;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.landaza.generic.activity.LoginDelegate;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.realm.RealmManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.AppServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets the stand-in servers on a fresh copy of stubs/data, the app's real Application,
 * and none of the singletons an earlier test left in this sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String MEMBER = "marie.dupont";
    public static final String PASSWORD = "landaza";

    protected AppServers servers;
    protected File data;
    protected Context context;

    @Before
    public void startServers() throws Exception {
        for (Object[] f : new Object[][]{{DnsManager.class, "ourInstance"}, {UserSyncManager.class, "ourInstance"},
                {OrderSyncManager.class, "ourInstance"}, {RealmManager.class, "sRealm"}, {LoginDelegate.class, "callIsRunning"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        context = RuntimeEnvironment.getApplication();
        data = AppServers.copyOfData();
        servers = AppServers.start(data, BuildConfig.DNS_CONFIGURATION_NAME);
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Rewrites a data file of this test's copy; the servers read it on the next request. */
    /** The main screen's tab fragment of that type. */
    protected static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    protected void writeData(String name, String content) throws IOException {
        Files.write(new File(data, name).toPath(), content.getBytes("UTF-8"));
    }

    protected String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
    }

    /** Runs the main looper until the condition holds: the network answers on other threads. */
    protected void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets background work that has no visible end (e.g. a request that should change nothing) settle. */
    protected void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Signs the member in as the app renews a session: stored name and hash, then tryReconnect. */
    protected void connectMember() throws Exception {
        ConnectionManager.saveConnectionData(context, MEMBER, CryptoUtils.toSHA512(PASSWORD), "expired");
        final boolean[] done = new boolean[1];
        ConnectionManager.tryReconnect(context, new ReconnectionInterface() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError("sign-in failed");
            }
        });
        idleUntil(() -> done[0]);
    }

    /** Types the credentials on the sign-in screen and taps its button, as the member does. */
    protected void signIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username_edittext)).setText(username);
        ((EditText) login.findViewById(R.id.password_username_edittext)).setText(password);
        login.findViewById(R.id.signin_button).performClick();
    }

}
