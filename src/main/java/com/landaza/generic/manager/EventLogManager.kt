/*
 * Sends analytics events to Firebase Analytics. init must run first; until then firebaseAnalytics
 * stays null and every log call does nothing. Each public method maps one user action to an
 * EventLogTag. Some also wrap a single string parameter in a Bundle built by paramsFor. paramsFor
 * trims keys and values to length limits, and logEvent then passes the tag's value() as the event
 * name.
 */
package com.landaza.generic.manager

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object EventLogManager {

    /**
     * Maximum lengths that paramsFor keeps for parameter names and values.
     */
    private const val PARAM_NAME_LIMIT = 40
    private const val PARAM_VALUE_LIMIT = 100

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Math.min keeps substring within the string, so short keys and values pass unchanged. A
     * 150-character URL keeps only its first 100 characters. An empty map yields an empty Bundle.
     */
    private fun paramsFor(paramsMap: Map<EventLogTag, String>): Bundle {
        val params = Bundle()

        paramsMap.entries.forEach {
            val key    = it.key.value().substring(0, Math.min(it.key.value().length, PARAM_NAME_LIMIT))
            val value = it.value.substring(0, Math.min(it.value.length, PARAM_VALUE_LIMIT))

            params.putString(key, value)
        }

        return params
    }

    /**
     * The tab-tap methods call this without a Bundle, so params defaults to null. The safe call
     * skips logging when init has not run.
     */
    private fun logEvent(event: EventLogTag, params: Bundle? = null) {
        firebaseAnalytics?.logEvent(event.value(), params)
    }

    fun logNewsTabTap() = logEvent(EventLogTag.NEWS_TAB)

    fun logActivitiesTabTap() = logEvent(EventLogTag.ACTIVITIES_TAB)

    fun logBenefitsTabTap() = logEvent(EventLogTag.BENEFITS_TAB)

    fun logOrdersTabTap() = logEvent(EventLogTag.ORDERS_TAB)

    fun logAccountTabTap() = logEvent(EventLogTag.ACCOUNT_TAB)

    fun logLearnMoreButtonTap(flashInfoTitle: String) {
        logEvent(EventLogTag.LEARN_MORE, paramsFor(mapOf(EventLogTag.FLASH_INFO_TITLE to flashInfoTitle)))
    }

    fun logActivityShared(url: String) {
        logEvent(EventLogTag.ACTIVITY_SHARED, paramsFor(mapOf(EventLogTag.PAGE_URL to url)))
    }

    fun logNewsHeaderButtonTap() = logEvent(EventLogTag.NEWS_SLIDE_BUTTON)

    fun logFlashInfoTap(url: String) {
        logEvent(EventLogTag.FLASH_INFO, paramsFor(mapOf(EventLogTag.PAGE_URL to url)))
    }

    fun logActivitiesTap(url: String) {
        logEvent(EventLogTag.ACTIVITY, paramsFor(mapOf(EventLogTag.PAGE_URL to url)))
    }

    fun logWorkCouncilWebsite(url: String) {
        logEvent(EventLogTag.YOUR_WORK_COUNCIL, paramsFor(mapOf(EventLogTag.PAGE_URL to url)))
    }

    fun logNewsPdfDownloaded(url: String) {
        logEvent(EventLogTag.NEWS_PDF, paramsFor(mapOf(EventLogTag.PDF_URL to url)))
    }

    fun logActivitiesPdfDownloaded(url: String) {
        logEvent(EventLogTag.ACTIVITIES_PDF, paramsFor(mapOf(EventLogTag.PDF_URL to url)))
    }

    fun logOrdersPdfViewed(url: String) {
        logEvent(EventLogTag.ORDERS_PDF, paramsFor(mapOf(EventLogTag.PDF_URL to url)))
    }
}
