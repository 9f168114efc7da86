/*
 * Stand-in for AppUpdater's AppUpdaterUtils (com.github.javiersantos:appupdater), written from
 * the app's calls; not the real library's code. It reads the store page of the app's package from
 * <base>/store/apps/details?id=<package>, base being the system property appupdater.storeUrl
 * (default https://play.google.com), takes the version in the itemprop="softwareVersion" element,
 * compares it part by part with the installed versionName and answers on the main looper.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private static final Pattern VERSION_SPAN =
            Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<]*?)\\s*<");
    private static final Pattern NUMERIC_VERSION = Pattern.compile("\\d+(\\.\\d+)*");

    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.GOOGLE_PLAY;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        // The chosen source is only stored: start never reads it and always fetches the store page
        // of the app's package, whereas the AppUpdater library chooses where it looks for updates
        // from this value.
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final UpdateListener target = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        final String packageName = context.getPackageName();
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            installed = null;
        }
        final String installedVersion = installed != null ? installed : "0";

        new Thread(new Runnable() {
            @Override
            public void run() {
                String base = System.getProperty("appupdater.storeUrl", "https://play.google.com");
                while (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                URL pageUrl;
                String page;
                try {
                    pageUrl = new URL(base + "/store/apps/details?id=" + packageName);
                    page = read(pageUrl);
                } catch (IOException e) {
                    page = null;
                    pageUrl = null;
                }
                if (page == null) {
                    fail(main, target, AppUpdaterError.NETWORK_NOT_AVAILABLE);
                    return;
                }
                Matcher m = VERSION_SPAN.matcher(page);
                if (!m.find() || !NUMERIC_VERSION.matcher(m.group(1)).matches()) {
                    fail(main, target, AppUpdaterError.UPDATE_VARIES_BY_DEVICE);
                    return;
                }
                final String latest = m.group(1);
                final Update update = new Update(latest, pageUrl);
                final boolean available = compare(latest, installedVersion) > 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onSuccess(update, available);
                    }
                });
            }
        }, "AppUpdaterUtils").start();
    }

    private static void fail(Handler main, final UpdateListener target, final AppUpdaterError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                target.onFailed(error);
            }
        });
    }

    /** The page body, or null when the answer is not a success. */
    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions numerically part by part; a missing part counts as 0. */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? leadingNumber(pa[i]) : 0;
            long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(part);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
