/*
 * One extra page of the works-council menu, read from JSON through Gson and passed between Android
 * components as a Parcelable. The parcel constructor and writeToParcel must handle the fields in
 * the same order, with the boolean sent as one byte. equals compares every field and treats two
 * null strings as equal.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Une page suplémentaire de l'extension Menu du CE
 */
public class CeMenuPage implements Parcelable {
    @SerializedName("page_title")
    private String title;

    @SerializedName("page_sub_title")
    private String subTitle;

    @SerializedName("page_url")
    private String url;

    @SerializedName("page_icon")
    private String icon;

    @SerializedName("page_icon_color")
    private String color;

    @SerializedName("page_external_link")
    private boolean externalLink;

    /**
     * Reads title, subTitle, url, icon, color and then one byte in exactly the order writeToParcel
     * writes them. Adding a field means changing both places at the same position.
     */
    public CeMenuPage(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        url = in.readString();
        icon = in.readString();
        color = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written in writeToParcel.
        externalLink = in.readByte() != 0;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public boolean isExternalLink(){
        return externalLink;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, because instanceof is false for null.
        if(!(obj instanceof CeMenuPage))
            return false;

        // TextUtils.equals lets two null fields compare equal, so pages missing the same optional
        // values still match.
        return TextUtils.equals(title, ((CeMenuPage) obj).title)
                && TextUtils.equals(subTitle, ((CeMenuPage) obj).subTitle)
                && TextUtils.equals(url, ((CeMenuPage) obj).url)
                && TextUtils.equals(icon, ((CeMenuPage) obj).icon)
                && TextUtils.equals(color, ((CeMenuPage) obj).color)
                && externalLink == ((CeMenuPage) obj).externalLink;
    }

    /**
     * Builds the Parcelable creator through the support library; the class loader argument is
     * unused because every field is a string or a byte.
     */
    public static final Creator<CeMenuPage> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CeMenuPage>() {
        @Override
        public CeMenuPage createFromParcel(Parcel in, ClassLoader cl) {
            return new CeMenuPage(in);
        }

        @Override
        public CeMenuPage[] newArray(int size) {
            return new CeMenuPage[size];
        }
    });

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(subTitle);
        parcel.writeString(url);
        parcel.writeString(icon);
        parcel.writeString(color);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (externalLink ? 1 : 0));
    }
}
