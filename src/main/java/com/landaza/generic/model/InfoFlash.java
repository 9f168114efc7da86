/*
 * A flash-news item with an optional nested Button, filled by Gson from the "info_flash_*" JSON
 * keys and passed between components as a Parcelable. The outer parcel format writes four strings,
 * then the Button as a nested Parcelable, then a byte for externalLink and an int for position.
 * Button writes its own two strings. equals goes field by field and handles a missing button on
 * either side before comparing buttons.
 */
package com.landaza.generic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class InfoFlash implements Parcelable {
    @SerializedName("info_flash_title")
    private String title;

    @SerializedName("info_flash_content")
    private String content;

    @SerializedName("info_flash_image")
    private String image;

    @SerializedName("info_flash_url")
    private String url;

    @SerializedName("info_flash_button")
    private Button button;

    /**
     * Defaults to false and compares in equals, so two items that differ only in this flag are not
     * equal.
     */
    @SerializedName("info_flash_external_link")
    private boolean externalLink = false;

    /**
     * Defaults to 0 and compares in equals.
     */
    @SerializedName("info_flash_pos")
    private int position = 0;

    /**
     * Le bouton, s'il y en a un
     */
    public static class Button implements Parcelable {
        @SerializedName("label")
        private String title;

        @SerializedName("link")
        private String link;

        public Button(String title, String link) {
            this.title = title;
            this.link = link;
        }

        /**
         * Reads label then link, matching the order of Button.writeToParcel.
         */
        public Button(Parcel in) {
            title = in.readString();
            link = in.readString();
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Button))
                return false;

            // Like the outer classes, two null titles (or links) count as equal.
            if (!TextUtils.equals(title, ((Button) obj).title))
                return false;

            if (!TextUtils.equals(link, ((Button) obj).link))
                return false;

            return true;
        }

        public static final Creator<Button> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Button>() {
            @Override
            public Button createFromParcel(Parcel in, ClassLoader cl) {
                return new Button(in);
            }

            @Override
            public Button[] newArray(int size) {
                return new Button[size];
            }
        });

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(title);
            parcel.writeString(link);
        }
    }

    public InfoFlash(String title, String content, String image, String url, Button button, boolean externalLink, int position) {
        this.title = title;
        this.content = content;
        this.image = image;
        this.url = url;
        this.button = button;
        this.externalLink = externalLink;
        this.position = position;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Button's class loader is passed so
     * the nested Parcelable can be rebuilt.
     */
    public InfoFlash(Parcel in) {
        title = in.readString();
        content = in.readString();
        image = in.readString();
        url = in.readString();
        // Gives null when a null button was written, so items without a button survive a parcel
        // round trip.
        button = in.readParcelable(Button.class.getClassLoader());
        externalLink = in.readByte() != 0;
        position = in.readInt();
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

    public String getUrl() {
        return url;
    }

    public Button getButton() {
        return button;
    }

    /**
     * Only valid when getButton() is non-null, since it reads the button directly.
     */
    public String getButtonLink() {
        return button.getLink();
    }

    /**
     * Same precondition as getButtonLink: a button must be present.
     */
    public String getButtonTitle() {
        return button.getTitle();
    }

    public boolean isExternalLink() {
        return externalLink;
    }

    public int getPosition() {
        return position;
    }

    public static final Creator<InfoFlash> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<InfoFlash>() {
        @Override
        public InfoFlash createFromParcel(Parcel in, ClassLoader cl) {
            return new InfoFlash(in);
        }

        @Override
        public InfoFlash[] newArray(int size) {
            return new InfoFlash[size];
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
        parcel.writeString(url);
        // writeParcelable writes the button's class name and then its fields, or a null marker
        // when button is null. The flags argument 0 asks for no special write behaviour.
        parcel.writeParcelable(button, 0);
        parcel.writeByte((byte) (externalLink ? 1 : 0));
        parcel.writeInt(position);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InfoFlash))
            return false;

        if (!TextUtils.equals(title, ((InfoFlash) obj).title))
            return false;
        if (!TextUtils.equals(content, ((InfoFlash) obj).content))
            return false;
        if (!TextUtils.equals(image, ((InfoFlash) obj).image))
            return false;
        if (!TextUtils.equals(url, ((InfoFlash) obj).url))
            return false;

        // These three checks make two missing buttons equal. One missing button means not equal.
        // Two present buttons go to Button.equals.
        if (button == null && ((InfoFlash) obj).button != null)
            return false;
        if (button != null && ((InfoFlash) obj).button == null)
            return false;
        if (button != null && ((InfoFlash) obj).button != null)
            if (!button.equals(((InfoFlash) obj).button))
                return false;

        if (externalLink != ((InfoFlash) obj).externalLink)
            return false;

        if (position != ((InfoFlash) obj).position)
            return false;

        return true;
    }
}
