/*
 * Stand-in for Realm 5's io.realm.RealmObject, written from the app's models and MyRetrofit; not
 * the real library's code. The base of the stored models; it adds no fields or members.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
}
