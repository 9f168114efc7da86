package com.landaza.generic;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.batch.android.Batch;
import com.landaza.generic.manager.CASManager;
import com.landaza.generic.manager.EventLogManager;
import com.landaza.generic.realm.RealmConfigurator;
import com.landaza.generic.receiver.NetworkChangeReceiver;
import com.landaza.generic.receiver.NotificationInterceptor;

import io.realm.Realm;

/**
 * L'application : met en place la base locale, les statistiques, le CAS, les notifications et le suivi du réseau
 */
public class LandaZa extends Application {
    private static LandaZa instance;

    /**
     * The activity in front, kept up to date by BaseActivity
     */
    public Activity currentActivity;

    public static LandaZa getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        Realm.setDefaultConfiguration(RealmConfigurator.getRealmConfiguration());
        EventLogManager.INSTANCE.init(this);
        CASManager.INSTANCE.init(this);
        Batch.Push.setNotificationInterceptor(new NotificationInterceptor());
        // Connectivity changes reach only receivers registered at run time (API 24 and later)
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
