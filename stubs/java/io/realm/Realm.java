/*
 * Stand-in for Realm 5's io.realm.Realm, written from the app's calls (RealmConfigurator and the
 * RealmManager); not the real library's code. An in-memory store: every write goes
 * through the configuration's mediator (proxies, copyOrUpdate, insertOrUpdate), copies out through
 * its createDetachedCopy, and must happen inside executeTransaction.
 */
package io.realm;

import android.content.Context;

import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {
    private static RealmConfiguration defaultConfiguration;

    final RealmConfiguration configuration;
    final RealmStore store;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.at(configuration.path);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    // The project's models all belong to LandaZaModules, so no default module is generated.
    public static Object getDefaultModule() {
        return null;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration(...)` first");
        }
        return new Realm(defaultConfiguration);
    }

    public void executeTransaction(Transaction transaction) {
        store.begin();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkHasPrimaryKey(object);
        return configuration.mediatorFor(RealmStore.modelClass(object))
                .copyOrUpdate(this, object, true, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyToRealmOrUpdate(object));
        }
        return managed;
    }

    public void insertOrUpdate(RealmModel object) {
        configuration.mediatorFor(RealmStore.modelClass(object))
                .insertOrUpdate(this, object, new IdentityHashMap<RealmModel, Long>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        if (!objects.isEmpty()) {
            configuration.mediatorFor(RealmStore.modelClass(objects.iterator().next())).insertOrUpdate(this, objects);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        configuration.mediatorFor(clazz);
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.write(clazz, new ArrayList<RealmModel>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(configuration.mediatorFor(RealmStore.modelClass(object))
                    .createDetachedCopy(object, Integer.MAX_VALUE, cache));
        }
        return copies;
    }

    // The store outlives its instances; nothing to release.
    public void close() {
    }

    // As in Realm, only objects with a @PrimaryKey can be updated by copyToRealmOrUpdate.
    private static void checkHasPrimaryKey(RealmModel object) {
        if (RealmStore.primaryKey(RealmStore.modelClass(object)) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + RealmStore.modelClass(object));
        }
    }
}
