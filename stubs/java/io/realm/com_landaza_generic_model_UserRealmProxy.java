/*
 * Stand-in for the Realm 5 proxy that the annotation processor generates for
 * com.landaza.generic.model.User, written from LandaZaModulesMediator's calls; not the real
 * library's code. A stored User is an instance of this class; the copying is shared in RealmStore.
 */
package io.realm;

import android.util.JsonReader;

import com.landaza.generic.model.User;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class com_landaza_generic_model_UserRealmProxy extends User implements RealmObjectProxy {

    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo();
    }

    static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo();
    }

    static User copyOrUpdate(Realm realm, User object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return RealmStore.copyOrUpdate(realm, object, update, cache);
    }

    static void insert(Realm realm, User object, Map<RealmModel, Long> cache) {
        RealmStore.insert(realm, object, false);
    }

    static void insert(Realm realm, Iterator<? extends User> objects, Map<RealmModel, Long> cache) {
        RealmStore.insert(realm, objects, false);
    }

    static void insertOrUpdate(Realm realm, User object, Map<RealmModel, Long> cache) {
        RealmStore.insert(realm, object, true);
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends User> objects, Map<RealmModel, Long> cache) {
        RealmStore.insert(realm, objects, true);
    }

    // The app creates no objects from JSON through Realm (Gson builds them); only the mediator names these.
    static User createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw new UnsupportedOperationException("Not used by the app");
    }

    static User createUsingJsonStream(Realm realm, JsonReader reader) {
        throw new UnsupportedOperationException("Not used by the app");
    }

    static User createDetachedCopy(User realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmStore.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }
}
