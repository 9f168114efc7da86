package com.landaza.generic.realm;

import com.landaza.generic.model.Order;
import com.landaza.generic.model.Product;
import com.landaza.generic.model.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Access to the local store. Everything goes through one Realm kept for the UI thread, where the
 * sync callbacks and the tabs run.
 */
public class RealmManager {
    private static Realm sRealm;

    public static Realm getRealmSharedInstance() {
        if (sRealm == null)
            sRealm = Realm.getDefaultInstance();
        return sRealm;
    }

    /**
     * Live results: they follow each committed change.
     */
    public static RealmResults<Order> getOrders() {
        return getRealmSharedInstance().where(Order.class).findAll();
    }

    public static RealmResults<User> getUser() {
        return getRealmSharedInstance().where(User.class).findAll();
    }

    /**
     * User has no primary key: the stored member is replaced in one transaction.
     */
    public static void saveUser(final User user) {
        getRealmSharedInstance().executeTransaction(realm -> {
            realm.delete(User.class);
            realm.insertOrUpdate(user);
        });
    }

    public static void deleteUser() {
        getRealmSharedInstance().executeTransaction(realm -> realm.delete(User.class));
    }

    /**
     * An order that comes again replaces the stored one with the same id.
     */
    public static void saveOrders(final List<Order> orders) {
        getRealmSharedInstance().executeTransaction(realm -> realm.insertOrUpdate(orders));
    }

    /**
     * Products live only inside their orders, so they go with them.
     */
    public static void deleteOrders() {
        getRealmSharedInstance().executeTransaction(realm -> {
            realm.delete(Order.class);
            realm.delete(Product.class);
        });
    }
}
