/*
 * Declares the hook a login activity must provide to become cancellable.
 */
package com.landaza.generic.activity

interface LoginActivityInterface {
    fun setCancelable()
}
