package com.landaza.generic.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landaza.generic.BuildConfig;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the works council's URLs in the TXT records ("key=value") of its DNS configuration name
 */
public class DnsManager {
    private static DnsManager ourInstance;

    /**
     * The URLs read from the DNS, by key; only touched on the main thread
     */
    private final Map<String, String> mDataCE = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static DnsManager getInstance() {
        if (ourInstance == null)
            ourInstance = new DnsManager();
        return ourInstance;
    }

    private DnsManager() {
    }

    /**
     * Answers on the main thread with the URL of the key, reading the DNS again when the key is not known yet
     */
    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {
        final String url = mDataCE.get(key);
        if (url != null) {
            mMainHandler.post(() -> callback.onUrlFound(url));
        } else if (!NetworkUtils.isConnected(context)) {
            mMainHandler.post(() -> callback.onError("No connection", GetUrlCallback.NO_CONNECTION));
        } else {
            refreshDns(context, dataCE -> {
                if (dataCE == null) {
                    callback.onError("DNS lookup failed", GetUrlCallback.NO_CONNECTION);
                } else if (dataCE.containsKey(key)) {
                    callback.onUrlFound(dataCE.get(key));
                } else {
                    callback.onError(key, GetUrlCallback.DNS_MISSING);
                }
            });
        }
    }

    /**
     * Reads the TXT records off the main thread, keeps them and hands them back on the main thread (null when the lookup failed)
     */
    private void refreshDns(Context context, final RefreshDnsCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            final Map<String, String> dataCE = readDns(appContext);
            mMainHandler.post(() -> {
                if (dataCE != null) {
                    mDataCE.clear();
                    mDataCE.putAll(dataCE);
                }
                callback.onRefreshFinished(dataCE);
            });
        }, "DnsManager").start();
    }

    private static Map<String, String> readDns(Context context) {
        try {
            Lookup lookup = new Lookup(BuildConfig.DNS_CONFIGURATION_NAME, Type.TXT);
            LookupExtKt.prepare(lookup, context);
            Record[] records = lookup.run();
            if (lookup.getResult() != Lookup.SUCCESSFUL || records == null) {
                return null;
            }
            Map<String, String> dataCE = new HashMap<>();
            for (Record record : records) {
                for (Object string : ((TXTRecord) record).getStrings()) {
                    String entry = (String) string;
                    int separator = entry.indexOf('=');
                    if (separator > 0) {
                        dataCE.put(entry.substring(0, separator), entry.substring(separator + 1));
                    }
                }
            }
            return dataCE;
        } catch (TextParseException | UnknownHostException e) {
            return null;
        }
    }
}
