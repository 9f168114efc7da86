/*
 * Realm object wrapping a single string so that a RealmList, such as Product's e-ticket URLs, can
 * hold strings; the value is set once through the constructor.
 */
package com.landaza.generic.model;

import io.realm.RealmObject;

public class RealmString extends RealmObject {
    private String value;

    public RealmString() {
    }

    public RealmString(String downloadUrl) {
        this.value = downloadUrl;
    }

    public String getValue() {
        return value;
    }
}
