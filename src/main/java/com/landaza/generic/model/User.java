/*
 * Holds a user profile that Realm stores and Gson fills from the JSON keys named in the
 * SerializedName annotations, and turns those raw fields into display text. The birthdate is kept
 * as epoch seconds and is only formatted when read. Child and claimant counts become singular or
 * plural resource strings. Name, address and city lines are built from whichever parts are
 * non-null. Methods that take a Context need one that can resolve the app's string resources.
 */
package com.landaza.generic.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.landaza.generic.R;

import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class User extends RealmObject {

    @SerializedName("civility")
    private String civility;
    @SerializedName("lastname")
    private String lastName;
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("birthdate")
    private long birthdate;
    @SerializedName("address1")
    private String address1;
    @SerializedName("address2")
    private String address2;
    @SerializedName("zipCode")
    private String zipCode;
    @SerializedName("city")
    private String city;
    @SerializedName("telDomicile")
    private String personalPhone;
    @SerializedName("telPortable")
    private String mobilePhone;
    @SerializedName("statut")
    private String statut;
    @SerializedName("site")
    private String site;
    @SerializedName("service")
    private String service;
    @SerializedName("telProfessionnel")
    private String workPhone;
    @SerializedName("moisAnciennete")
    private int monthOld;
    @SerializedName("emailPerso")
    private String personalEmail;
    @SerializedName("emailProf")
    private String workEmail;
    @SerializedName("situation")
    private String situation;
    @SerializedName("nbreAds")
    private int righFulClaiments;
    @SerializedName("nbreEnfants")
    private int childNumber;
    /**
     * Neither constructor sets this field and equals does not compare it, so two users differing
     * only here count as equal.
     */
    @SerializedName("status")
    private String status;

    /**
     * Realm needs a public no-argument constructor. The counters start at 0, which the plural
     * helpers treat as "nothing to show".
     */
    public User() {
        monthOld = 0;
        righFulClaiments = 0;
        childNumber = 0;
    }

    /**
     * Copies every argument into the matching field; status is left unset.
     */
    public User(String civility, String lastName, String firstName, long birthdate,
                String address1, String address2, String zipCode,
                String city, String personalPhone, String mobilePhone,
                String statut, String site, String service,
                String workPhone, int monthOld, String personalEmail,
                String workEmail, String situation, int righFulClaiments,
                int childNumber) {
        this.monthOld = 0;
        this.righFulClaiments = 0;
        this.childNumber = 0;
        this.civility = civility;
        this.lastName = lastName;
        this.firstName = firstName;
        this.birthdate = birthdate;
        this.address1 = address1;
        this.address2 = address2;
        this.zipCode = zipCode;
        this.city = city;
        this.personalPhone = personalPhone;
        this.mobilePhone = mobilePhone;
        this.statut = statut;
        this.site = site;
        this.service = service;
        this.workPhone = workPhone;
        this.monthOld = monthOld;
        this.personalEmail = personalEmail;
        this.workEmail = workEmail;
        this.situation = situation;
        this.righFulClaiments = righFulClaiments;
        this.childNumber = childNumber;
    }

    public String getCivility() {
        return civility;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Multiplies by 1000 on a long, so large second values do not overflow as int arithmetic
     * would. For example, 0 formats as "1 January 1970" when the default time zone is UTC. The
     * month name follows the default locale.
     */
    public String getBirthdate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        // birthdate is stored in seconds since the epoch
        return dateFormat.format(new Date(birthdate * 1000));
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getPersonalPhone() {
        return personalPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getStatut() {
        return statut;
    }

    public String getSite() {
        return site;
    }

    public String getService() {
        return service;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public int getMonthOld() {
        return monthOld;
    }

    public String getPersonalEmail() {
        return personalEmail;
    }

    public String getWorkEmail() {
        return workEmail;
    }

    public String getSituation() {
        return situation;
    }

    public int getRighFulClaiments() {
        return righFulClaiments;
    }

    public int getChildNumber() {
        return childNumber;
    }

    /**
     * Returns null for zero or negative counts so callers can hide the line. A count of 1 returns
     * the singular resource with no number in front, while 3 gives "3 " followed by the plural
     * resource.
     */
    public String getChildString(Context context) {
        if (childNumber > 0) {
            if (childNumber > 1) {
                return childNumber + " " + context.getString(R.string.user_childs_plural);
            } else {
                return context.getString(R.string.user_childs_singular);
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same rules as getChildString, applied to the claimant count: null when 0 or less,
     * the bare singular resource for 1, and the number plus the plural resource above 1.
     */
    public String getRighString(Context context) {
        if (righFulClaiments > 0) {
            if (righFulClaiments > 1) {
                return righFulClaiments + " " + context.getString(R.string.user_RightfulClaimant_plural);
            } else {
                return context.getString(R.string.user_RightfulClaimant_singular);
            }
        } else {
            return null;
        }
    }

    /**
     * Each present part except the last name gets a trailing space. With civility null, first name
     * "A" and last name "B", the result is "A B". With only a first name it keeps a trailing
     * space, and with all three null it returns an empty string rather than null.
     */
    public String getCivilityFirstNameAndLastName() {
        String concatCurrentValue = "";
        if (civility != null) {
            concatCurrentValue += civility + " ";
        }
        if (firstName != null) {
            concatCurrentValue += firstName + " ";
        }
        if (lastName != null) {
            concatCurrentValue += lastName;
        }
        return concatCurrentValue;
    }

    /**
     * Returns null when birthdate is 0. Otherwise it picks the male or female prefix through
     * isMale, then appends a space and the formatted date from getBirthdate.
     */
    public String getBirthdateString(Context context) {
        String concatCurrentValue = "";
        if (birthdate == 0) {
            return null;
        }
        if (isMale()) {
            concatCurrentValue += context.getString(R.string.user_birth_male);
        } else {
            concatCurrentValue += context.getString(R.string.user_birth_female);
        }
        concatCurrentValue += " " + getBirthdate();
        return concatCurrentValue;
    }

    /**
     * Only an exact, case-sensitive match on "M." counts as male. A null civility also counts as
     * male, so getBirthdateString uses the male prefix when civility is missing.
     */
    public boolean isMale() {
        if (civility != null) {
            return civility.equals("M.");
        } else {
            return true;
        }
    }

    /**
     * Inserts the newline only when both lines exist, so a single line never gets a stray
     * separator. Returns null instead of an empty string when both are null.
     */
    public String getAddresses() {
        String concatCurrentValue = "";
        if (address1 != null) {
            concatCurrentValue += address1;
        }
        if (address1 != null && address2 != null) {
            concatCurrentValue += "\n";
        }
        if (address2 != null) {
            concatCurrentValue += address2;
        }
        if (address1 == null && address2 == null) {
            return null;
        }
        return concatCurrentValue;
    }

    /**
     * Puts the zip code first followed by a space, so "12345" and "City" give "12345 City". A zip
     * code alone keeps its trailing space, and null is returned when both are missing.
     */
    public String getCityAndZip() {
        String concatCurrentValue = "";
        if (zipCode != null) {
            concatCurrentValue += zipCode + " ";
        }
        if (city != null) {
            concatCurrentValue += city;
        }
        if (city == null && zipCode == null) {
            return null;
        }
        return concatCurrentValue;
    }

    /**
     * Compares fields in declaration order and returns false at the first difference. String
     * fields go through TextUtils.equals, which treats two nulls as equal. The instanceof test
     * also rejects a null argument.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        if (!TextUtils.equals(civility, ((User) o).getCivility())) {
            return false;
        }
        if (!TextUtils.equals(lastName, ((User) o).getLastName())) {
            return false;
        }
        if (!TextUtils.equals(firstName, ((User) o).getFirstName())) {
            return false;
        }
        // The birthdate is compared through the other object's field, since getBirthdate returns
        // formatted text rather than the stored seconds.
        if (!(birthdate == ((User) o).birthdate)) {
            return false;
        }
        if (!TextUtils.equals(address1, ((User) o).getAddress1())) {
            return false;
        }
        if (!TextUtils.equals(address2, ((User) o).getAddress2())) {
            return false;
        }
        if (!TextUtils.equals(zipCode, ((User) o).getZipCode())) {
            return false;
        }
        if (!TextUtils.equals(city, ((User) o).getCity())) {
            return false;
        }
        if (!TextUtils.equals(personalPhone, ((User) o).getPersonalPhone())) {
            return false;
        }
        if (!TextUtils.equals(mobilePhone, ((User) o).getMobilePhone())) {
            return false;
        }
        if (!TextUtils.equals(statut, ((User) o).getStatut())) {
            return false;
        }
        if (!TextUtils.equals(site, ((User) o).getSite())) {
            return false;
        }
        if (!TextUtils.equals(service, ((User) o).getService())) {
            return false;
        }
        if (!TextUtils.equals(workPhone, ((User) o).getWorkPhone())) {
            return false;
        }
        if (!(monthOld == ((User) o).getMonthOld())) {
            return false;
        }
        if (!TextUtils.equals(personalEmail, ((User) o).getPersonalEmail())) {
            return false;
        }
        if (!TextUtils.equals(workEmail, ((User) o).getWorkEmail())) {
            return false;
        }
        if (!TextUtils.equals(situation, ((User) o).getSituation())) {
            return false;
        }
        if (!(righFulClaiments == ((User) o).getRighFulClaiments())) {
            return false;
        }
        if (!(childNumber == ((User) o).getChildNumber())) {
            return false;
        }
        return true;
    }

}
