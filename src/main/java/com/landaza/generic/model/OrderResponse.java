/*
 * Wraps the order-list reply: a sync flag read from "synchroMeyclub" and the orders under
 * "commandes". equals compares both and treats two null lists as equal.
 */
package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderResponse {
    /**
     * The JSON key spelling differs from the field name, and only the annotation links them, so
     * renaming the key breaks parsing.
     */
    @SerializedName("synchroMeyclub")
    private boolean synchroMyClub;

    @SerializedName("commandes")
    private List<Order> commandes;

    public OrderResponse(boolean synchroMyClub, List<Order> commandes) {
        this.synchroMyClub = synchroMyClub;
        this.commandes = commandes;
    }

    /**
     * Returns the parsed list as it is; it may be null when the key was absent.
     */
    public List<Order> getCommandes() {
        return commandes;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderResponse))
            return false;

        if (synchroMyClub != ((OrderResponse) obj).synchroMyClub)
            return false;
        if (commandes == null && ((OrderResponse) obj).commandes != null)
            return false;
        if (commandes != null && ((OrderResponse) obj).commandes == null)
            return false;

        // Reached only when both lists are null or both are present; List.equals then compares the
        // orders pairwise in order.
        return commandes == null || ((OrderResponse) obj).commandes == null || commandes.equals(((OrderResponse) obj).commandes);
    }
}
