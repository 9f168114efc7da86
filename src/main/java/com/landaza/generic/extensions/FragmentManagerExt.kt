/*
 * Extension functions that build a bottom sheet for a no-internet, server or plain error, wire its
 * buttons to the caller's lambdas, and show it on this FragmentManager under a fixed tag. The
 * blocking variants always show the negative button and make the sheet non-cancelable, so the user
 * must either retry or take the negative action. The other variants do not touch cancelability and
 * let the caller choose which extra buttons appear.
 */
package com.landaza.generic.extensions

import android.support.v4.app.FragmentManager
import com.landaza.generic.ui.NoInternetBottomSheet
import com.landaza.generic.ui.ServerErrorBottomSheet
import com.landaza.generic.ui.SimpleErrorBottomSheet

/**
 * Tags for the blocking sheets, distinct from the tags used by the non-blocking variants below.
 */
private const val NO_INTERNET_SHEET_NAME = "NoInternetBottomSheetBlocking"
private const val SERVER_ERROR_SHEET_NAME = "ServerErrorBottomSheetBlocking"

/**
 * Shows blocking sheet that displays no internet error.
 * Cannot be dismissed.
 *
 * @param retry the lambda to retry network call.
 * @param customNegativeButtonText the text of the negative button. Can be null.
 * @param negativeAction the lambda to call when the negative button is pressed.
 */
fun FragmentManager.showNoInternetBlockingError(
    retry: () -> Unit,
    customNegativeButtonText: String? = null,
    negativeAction: () -> Unit
) {
    NoInternetBottomSheet().apply {
        onRetryClick = { retry() }
        this.customNegativeButtonText = customNegativeButtonText
        onNegativeClick = { negativeAction() }
        shouldShowNegativeButton = true
        // Disables dismissal by back press or outside tap, which is why a negative action is
        // required for the blocking variants.
        isCancelable = false
        show(this@showNoInternetBlockingError, NO_INTERNET_SHEET_NAME)
    }
}

/**
 * Shows blocking sheet that displays server error.
 * Cannot be dismissed.
 *
 * @param retry the lambda to retry network call.
 * @param customNegativeButtonText the text of the negative button. Can be null.
 * @param negativeAction the lambda to call when the negative button is pressed.
 */
fun FragmentManager.showServerBlockingError(
    retry: () -> Unit,
    customNegativeButtonText: String? = null,
    negativeAction: () -> Unit
) {
    ServerErrorBottomSheet().apply {
        onRetryClick = { retry() }
        this.customNegativeButtonText = customNegativeButtonText
        onNegativeClick = { negativeAction() }
        shouldShowNegativeButton = true
        isCancelable = false
        show(this@showServerBlockingError, SERVER_ERROR_SHEET_NAME)
    }
}


/**
 * By default only retry is enabled: the negative and orders buttons stay off unless the flags turn
 * them on.
 */
fun FragmentManager.showNoInternetError(retry: () -> Unit, showEBilletsClick: (() -> Unit)? = null, showNegativeButton: Boolean = false, showOrdersButton: Boolean = false) {
    NoInternetBottomSheet().apply {
        onRetryClick = { retry() }
        onShowEBilletsClick = showEBilletsClick
        shouldShowNegativeButton = showNegativeButton
        shouldShowOrdersButton = showOrdersButton
        show(this@showNoInternetError, "NoInternetBottomSheet")
    }
}

fun FragmentManager.showServerError(retry: () -> Unit, showEBilletsClick: (() -> Unit)? = null, showNegativeButton: Boolean = false, showOrdersButton: Boolean = false) {
    ServerErrorBottomSheet().apply {
        onRetryClick = { retry() }
        onShowEBilletsClick = showEBilletsClick
        shouldShowNegativeButton = showNegativeButton
        shouldShowOrdersButton = showOrdersButton
        show(this@showServerError, "ServerErrorBottomSheet")
    }
}

fun FragmentManager.showSimpleError(error: String) {
    SimpleErrorBottomSheet().apply {
        // The error text becomes the sheet title; no retry or other action is wired.
        title = error
        show(this@showSimpleError, "SimpleErrorBottomSheet")
    }
}
