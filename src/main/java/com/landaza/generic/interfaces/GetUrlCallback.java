/*
 * Delivers a found URL or an error with a status code; NO_CONNECTION and DNS_MISSING are negative
 * codes for those cases.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    public static final int NO_CONNECTION = -1;
    public static final int DNS_MISSING = -2;

    void onUrlFound(String url);

    void onError(String error, int statusCode);
}
