/*
 * One purchased product inside an Order, stored in Realm with its label and e-ticket download
 * URLs. The URLs are held as RealmString wrappers and unwrapped into plain strings for callers. A
 * static helper turns a URL into a file name.
 */
package com.landaza.generic.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class Product extends RealmObject {
    public Product() {
    }

    @SerializedName("label")
    private String label;

    @SerializedName("eBillets")
    private RealmList<RealmString> eBillets;

    public Product(String label, RealmList<RealmString> eBillets) {
        this.label = label;
        this.eBillets = eBillets;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Copies each wrapped value into a new ArrayList, so changes to the returned list do not touch
     * the Realm data. eBillets must be non-null.
     */
    public List<String> getDownloadEBilletsUrls() {
        List<String> list = new ArrayList<>();

        for (RealmString str : eBillets)
            list.add(str.getValue());

        return list;
    }

    /**
     * Takes the text after the last "/" and adds ".pdf" unless it already contains it. So
     * "a/b/ticket" gives "ticket.pdf" and "a/b/t.pdf" stays "t.pdf". split drops trailing empty
     * strings, so "a/b/" gives "b.pdf".
     */
    public static String getEBilletName(String eBilletUrl) {
        String name = eBilletUrl.split("/")[eBilletUrl.split("/").length - 1];

        if (!name.contains(".pdf")) {
            return name + ".pdf";
        }

        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Product)) {
            return false;
        }

        if (!TextUtils.equals(label, ((Product) obj).label)) {
            return false;
        }
        if (eBillets == null && ((Product) obj).eBillets != null)
            return false;
        if (eBillets != null && ((Product) obj).eBillets == null)
            return false;
        // Null lists match only null lists. Otherwise the two RealmLists are compared element by
        // element.
        return eBillets == null || ((Product) obj).eBillets == null || eBillets.equals(((Product) obj).eBillets);
    }
}
