package com.landaza.generic.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.landaza.generic.BuildConfig
import com.landaza.generic.R

/**
 * A bottom sheet that shows an error to the user.
 * The error consists of a title, description and image.
 * Also there are two buttons, on for retry an another one to cancel the action.
 * And if e-tickets are other transport enable also button with order which is invisible by default.
 */
abstract class RetryAndOrderBottomSheet : AbstractBottomSheet() {

    abstract var titleRes: Int
    abstract var descriptionRes: Int
    abstract var iconRes: Int

    //flag to display button for my orders on bottom sheet
    var shouldShowOrdersButton = false

    //flag to display button for cancel on bottom sheet
    var shouldShowNegativeButton = false

    //custom text on negative button
    var customNegativeButtonText: String? = null

    override var layoutRes: Int = R.layout.bottom_sheet_error_layout

    var onRetryClick = {}
    var onNegativeClick = {}
    var onShowEBilletsClick: (() -> Unit)? = {}

    private var negativeButton: Button? = null
    private var ordersButton: View? = null

    override fun bindViews(rootView: View) {
        rootView.findViewById<ImageView>(R.id.icon)?.setImageResource(iconRes)
        rootView.findViewById<TextView>(R.id.title)?.setText(titleRes)
        rootView.findViewById<TextView>(R.id.description)?.setText(descriptionRes)

        rootView.findViewById<View>(R.id.retry_button)?.setOnClickListener {
            onRetryClick.invoke()
            dismiss()
        }

        negativeButton = rootView.findViewById(R.id.negativeButton)
        negativeButton?.text = customNegativeButtonText ?: getString(R.string.common_cancel)

        negativeButton?.setOnClickListener {
            onNegativeClick.invoke()
            dismiss()
        }

        ordersButton = rootView.findViewById(R.id.orders_button)
        ordersButton?.setOnClickListener {
            onShowEBilletsClick?.invoke()
            dismiss()
        }
        refreshCancelButtonVisibility()
        refreshOrderButtonVisibility()
    }

    private fun refreshOrderButtonVisibility() {
        if (BuildConfig.SUPPORT_MY_ORDER && shouldShowOrdersButton) {
            ordersButton?.visbible()
        } else {
            ordersButton?.gone()
        }
    }

    private fun refreshCancelButtonVisibility () {
        if(shouldShowNegativeButton) {
            negativeButton?.visbible()
        } else {
            negativeButton?.gone()
        }
    }
}
