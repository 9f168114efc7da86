/*
 * A shop order stored in Realm with id as its primary key and filled by Gson from the order JSON.
 * It holds a list of Product entries and formats its name and date for display.
 */
package com.landaza.generic.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Order extends RealmObject {
    @PrimaryKey
    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    /**
     * Seconds since the epoch. getDate multiplies by 1000 before building a Date.
     */
    @SerializedName("date")
    private long timestamp;

    @SerializedName("url")
    private String url;

    @SerializedName("label")
    private String label;

    @SerializedName("products")
    private RealmList<Product> products;

    @SerializedName("status")
    private String status;

    /**
     * Realm needs this no-argument constructor to create managed objects.
     */
    public Order() {
        id = 0;
    }

    public Order(String type, int id, long timestamp, String url, String label, RealmList<Product> products) {
        this.id = 0;
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
        this.url = url;
        this.label = label;
        this.products = products;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getOrderName(Context context) {
        // Uses the server label when present. Otherwise it builds a name from the id, so order 42
        // with no label gives "Commande boutique n.42".
        return label != null ? label : "Commande boutique n." + id;
    }

    public int getOrderNumber() {
        return id;
    }

    /**
     *
     * @return Une chaine du genre "le `date`"
     */
    public String getDate() {
        // A new formatter is built on each call and uses the device's default time zone and
        // locale. The same timestamp can therefore show a different day on devices in different
        // zones.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // Example: timestamp 86400 becomes 86400000 ms, which in UTC formats as "le 02-01-1970".
        return "le " + sdf.format(new Date(timestamp * 1000));
    }

    @Override
    public boolean equals(Object obj) {
        // Compares type, id, timestamp, url and products. label and status do not take part, so
        // orders that differ only in those count as equal.
        if (!(obj instanceof Order))
            return false;
        if (!TextUtils.equals(type, ((Order) obj).type))
            return false;
        if (id != ((Order) obj).id)
            return false;
        if (timestamp != ((Order) obj).timestamp)
            return false;
        if (!TextUtils.equals(url, ((Order) obj).url))
            return false;
        if (products == null && ((Order) obj).products != null)
            return false;
        if (products != null && ((Order) obj).products == null)
            return false;
        // Products are compared with RealmList.equals once the null cases above are settled.
        return products == null || ((Order) obj).products == null || products.equals(((Order) obj).products);
    }
}
