/*
 * Intercepts each Batch push before it is displayed and, when the extras carry a JSON payload
 * under the link key, replaces the notification's tap action with one that opens
 * SplashScreenActivity with deep-link details. The JSON is checked with StringUtils.isJSONValid
 * and parsed by Gson into a NotificationPayload. getPendingIntentForPayload turns the payload into
 * an Intent, which Batch.Push.makePendingIntent wraps together with the original extras. A
 * missing, invalid or unrecognised payload leaves the default builder as it is, so the
 * notification still shows with its default tap action.
 */
package com.landaza.generic.receiver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import com.batch.android.Batch
import com.batch.android.BatchNotificationInterceptor
import com.google.gson.Gson
import com.landaza.generic.activity.SplashScreenActivity
import com.landaza.generic.enums.DeepLinkType
import com.landaza.generic.model.NotificationPayload
import com.landaza.generic.utils.StringUtils

class NotificationInterceptor: BatchNotificationInterceptor() {
    override fun getPushNotificationCompatBuilder(context: Context, defaultBuilder: NotificationCompat.Builder,
                                                  pushIntentExtras: Bundle,
                                                  notificationId: Int): NotificationCompat.Builder? {

        var payload: NotificationPayload?

        pushIntentExtras.getString(KEY_LINK)?.let {
            val gson = Gson()
            // A link that fails isJSONValid is skipped, and the notification keeps its default tap
            // action.
            if (StringUtils.isJSONValid(gson,it)) {
                payload = gson.fromJson<NotificationPayload>(it, NotificationPayload::class.java)
                payload?.let {
                    val pendingIntent = getPendingIntentForPayload(context, it)

                    // A null intent means the payload type matched no DeepLinkType, so the
                    // builder's existing content intent stays in place.
                    pendingIntent?.let {
                        defaultBuilder.setContentIntent(Batch.Push.makePendingIntent(
                                context, it,
                                pushIntentExtras))
                    }
                }
            }
        }

        return defaultBuilder // Return the builder you modified to have it used
    }

    /**
     * Builds the launch Intent for a parsed payload, or returns null when the type string matches
     * no DeepLinkType. Example: a type equal to SHOP_PAGE.typeName with a url yields the inner
     * extras extra.is.shop.page=true and extra.url=url. A payload with no type gets the plain
     * intent with an empty bundle.
     */
    private fun getPendingIntentForPayload(context: Context,payload: NotificationPayload): Intent? {
        var intent:Intent? = Intent(context,SplashScreenActivity::class.java)

        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        val extraBundle = Bundle()

        when (payload.type){
            DeepLinkType.OPEN_TAB.typeName -> {
                extraBundle.putString(EXTRA_TAB,payload.tabName)
            }
            DeepLinkType.APP_PAGE.typeName -> {
                extraBundle.putString(EXTRA_TAB,payload.tabName)
                extraBundle.putBoolean(EXTRA_IS_APP_PAGE,true)
                // url is optional; without it only the tab and page flag are sent.
                payload.url?.let {
                    extraBundle.putString(EXTRA_URL,it)
                }
            }
            DeepLinkType.SHOP_PAGE.typeName -> {
                extraBundle.putBoolean(EXTRA_IS_SHOP_PAGE,true)
                payload.url?.let {
                    extraBundle.putString(EXTRA_URL,it)
                }
            }
            DeepLinkType.EXTERNAL_LINK.typeName -> {
                extraBundle.putBoolean(EXTRA_IS_EXTERNAL_LINK,true)
                payload.url?.let {
                    extraBundle.putString(EXTRA_URL,it)
                }
            }
            null -> {
                // No type: keep the default intent
            }
            else ->{
                intent = null
            }
        }

        // All deep-link values travel nested in one Bundle under ExtraBundleFromLogin, so the
        // receiving screen reads them from that bundle rather than from top-level extras. The
        // EXTRA_* keys below are keys inside it.
        intent?.putExtra("ExtraBundleFromLogin",extraBundle)

        return intent
    }

    companion object{
        /**
         * Push extra key whose value is the JSON NotificationPayload.
         */
        const val KEY_LINK = "link"

        const val EXTRA_TAB = "extra.tab"
        const val EXTRA_IS_SHOP_PAGE = "extra.is.shop.page"
        const val EXTRA_IS_APP_PAGE = "extra.is.app.page"
        const val EXTRA_IS_EXTERNAL_LINK = "extra.is.external.link"
        const val EXTRA_URL = "extra.url"
    }
}
