/*
 * Stand-in for Realm 5's io.realm.RealmList, written from the app's models and MyRetrofit; not the
 * real library's code. A plain list: the store copies it deep when an object is saved or copied out.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
