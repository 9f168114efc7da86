/*
 * Stand-in for Realm 5's io.realm.RealmResults, written from MesDossiersFragment and
 * MonCompteFragment; not the real library's code. Live: it reads the stored objects of its class
 * on each access, and its listeners are called on the main looper after a committed transaction
 * that changed that class.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    final Class<E> clazz;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    @Override
    public E get(int location) {
        return clazz.cast(realm.store.table(clazz).get(location));
    }

    @Override
    public int size() {
        return realm.store.table(clazz).size();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        realm.store.observe(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.store.forget(this);
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }
}
