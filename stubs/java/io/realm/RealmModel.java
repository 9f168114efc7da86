/*
 * Stand-in for Realm 5's io.realm.RealmModel, written from its callers (the mediator, the models);
 * not the real library's code. Marks a class the store can keep.
 */
package io.realm;

public interface RealmModel {
}
