/*
 * Visibility shorthands for views, used by the retry sheets and the error view.
 */
package com.landaza.generic.ui

import android.view.View

fun View.visbible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
