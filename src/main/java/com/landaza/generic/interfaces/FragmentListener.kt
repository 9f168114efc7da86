/*
 * Callbacks that let a fragment request a login with a completion handler, or switch tabs.
 */
package com.landaza.generic.interfaces

import android.os.Bundle

interface FragmentListener {
    fun callLoginForResult(requestCode: Int, extras: Bundle?, completion: (e: Exception?) -> Unit)

    fun switchToMyOrdersTab()
}
