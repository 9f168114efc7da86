/*
 * Header block of the home-page extension: title, text, image and a button with its link. Gson
 * fills it from the "homepage_*" JSON keys, and the Parcelable methods copy it between components.
 * equals compares all six fields and lets null strings match null strings.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * L'entête de l'extension page d'accueil
 */
public class HomePageHeader implements Parcelable {
    @SerializedName("homepage_title")
    private String title;

    @SerializedName("homepage_text")
    private String content;

    @SerializedName("homepage_image")
    private String image;

    @SerializedName("homepage_link")
    private String buttonLink;

    @SerializedName("homepage_link_label")
    private String buttonTitle;

    /**
     * Read from JSON and compared in equals, but no getter exposes it, so callers cannot tell
     * whether the button link is external.
     */
    @SerializedName("homepage_link_external")
    private boolean linkExternal;

    /**
     * Field order here must match writeToParcel exactly: five strings, then one byte for
     * linkExternal.
     */
    public HomePageHeader(Parcel in) {
        title = in.readString();
        content = in.readString();
        image = in.readString();
        buttonLink = in.readString();
        buttonTitle = in.readString();
        // Any non-zero byte becomes true, so the 1 or 0 written below reads back unchanged.
        linkExternal = in.readByte() != 0;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getButtonLink() {
        return buttonLink;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false before any cast.
        if (!(obj instanceof HomePageHeader))
            return false;

        // TextUtils.equals treats two null strings as equal, so a header missing an image equals
        // another that is also missing it.
        return TextUtils.equals(title, ((HomePageHeader) obj).title)
                && TextUtils.equals(content, ((HomePageHeader) obj).content)
                && TextUtils.equals(image, ((HomePageHeader) obj).image)
                && TextUtils.equals(buttonLink, ((HomePageHeader) obj).buttonLink)
                && TextUtils.equals(buttonTitle, ((HomePageHeader) obj).buttonTitle)
                && linkExternal == ((HomePageHeader) obj).linkExternal;
    }

    /**
     * Creator that rebuilds headers through the parcel constructor; the class loader is ignored
     * since only strings and a byte are read.
     */
    public static final Creator<HomePageHeader> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<HomePageHeader>() {
        @Override
        public HomePageHeader createFromParcel(Parcel in, ClassLoader cl) {
            return new HomePageHeader(in);
        }

        @Override
        public HomePageHeader[] newArray(int size) {
            return new HomePageHeader[size];
        }
    });

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(image);
        parcel.writeString(buttonLink);
        parcel.writeString(buttonTitle);
        // linkExternal goes last as one byte, 1 or 0, which the constructor reads with readByte.
        parcel.writeByte((byte) (linkExternal ? 1 : 0));
    }
}
