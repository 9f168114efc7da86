/*
 * Stand-in for Realm 5's io.realm.internal.RealmObjectProxy, written from LandaZaModulesMediator's
 * calls; not the real library's code. Marks a managed (stored) object; CacheData pairs an object
 * with the depth it was first copied at while making detached copies.
 */
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy {

    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
