/*
 * The host's part of the start command (README): stands in for the device and its launcher. Runs
 * the app in Robolectric with both server stand-ins on a copy of stubs/data, launches the launcher
 * activity, follows the activities it starts, prints each screen it reaches and saves the last one
 * as target/start-screen.png. Not a test: main runs the sandboxed class below through JUnitCore.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    /** Time without a new activity after which the last screen counts as reached. */
    private static final long SETTLE_MILLIS = 5000;
    private static final long MAX_MILLIS = 60000;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's HTTP client keeps non-daemon threads alive for a minute: end here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {
        @Test
        public void launch() throws Exception {
            AppServers servers = AppServers.start(AppServers.copyOfData(), BuildConfig.DNS_CONFIGURATION_NAME);
            try {
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
                int screen = 1;
                long start = System.currentTimeMillis();
                long lastStart = start;
                while (System.currentTimeMillis() - lastStart < SETTLE_MILLIS && System.currentTimeMillis() - start < MAX_MILLIS) {
                    // Network answers arrive on other threads; the main looper's clock follows real time
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next == null || next.getComponent() == null) continue;
                    print(screen++, activity);
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    lastStart = System.currentTimeMillis();
                }
                print(screen, activity);
                savePng(activity, new File("target/start-screen.png"));
            } finally {
                servers.stop();
            }
        }
    }

    /** The activity's class and the texts shown in its windows (dialogs included). */
    private static void print(int screen, Activity activity) {
        System.out.println("== Screen " + screen + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // The activity's own decor view has a context of its own: dialogs are known by theirs
            if (root == activity.getWindow().getDecorView() || activityOf(root.getContext()) == activity) printTexts(root);
        }
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("   " + text.getText());
            else if (text.getHint() != null) System.out.println("   [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void savePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

}
