/*
 * Stand-in for Realm 5's io.realm.RealmChangeListener, written from MesDossiersFragment and
 * MonCompteFragment; not the real library's code.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
