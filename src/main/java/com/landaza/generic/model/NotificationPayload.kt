/*
 * Holds notification data; type, tabName and url may be null.
 */
package com.landaza.generic.model

data class NotificationPayload(
        val type: String?,
        val tabName: String?,
        val url: String?,
        val needAuthentication: Boolean
)
