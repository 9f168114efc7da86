/*
 * Stand-in for Realm 5's io.realm.RealmQuery, written from its callers (where(Class).findAll());
 * not the real library's code. Only the unfiltered query exists.
 */
package io.realm;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz);
    }
}
