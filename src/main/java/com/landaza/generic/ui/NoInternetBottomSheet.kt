/*
 * Gives the retry sheet from RetryAndOrderBottomSheet its no-internet title, message and icon
 * resources.
 */
package com.landaza.generic.ui

import com.landaza.generic.R

class NoInternetBottomSheet : RetryAndOrderBottomSheet() {
    override var titleRes: Int = R.string.networking_noInternet_title
    override var descriptionRes: Int = R.string.networking_noInternet_message
    override var iconRes: Int = R.drawable.ic_no_internet
}
