/*
 * Stand-in for AppUpdater's AppUpdaterError (com.github.javiersantos:appupdater), written from
 * the app's calls; not the real library's code.
 */
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    /** The store page could not be read. */
    NETWORK_NOT_AVAILABLE,
    /** The store page was read but shows no numeric version. */
    UPDATE_VARIES_BY_DEVICE
}
