/*
 * Stand-in for AppUpdater's UpdateFrom (com.github.javiersantos:appupdater), written from the
 * app's calls; not the real library's code.
 */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
