/*
 * Preset retry sheet showing the same server-error texts and icon as the inline error view.
 */
package com.landaza.generic.ui

import com.landaza.generic.R

class ServerErrorBottomSheet : RetryAndOrderBottomSheet() {
    override var titleRes: Int = R.string.dns_missing_url_title
    override var descriptionRes: Int = R.string.dns_missing_url_message
    override var iconRes: Int = R.drawable.ic_server_error
}
