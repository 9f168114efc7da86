/*
 * Inline error panel that reuses the bottom sheets' error layout and fills its title, description
 * and icon from one of two fixed states. Construction inflates and caches the child views. It
 * hides the negative button, and hides the orders button unless the build supports orders. Callers
 * then pick a state with updateState and attach click handlers.
 */
package com.landaza.generic.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.landaza.generic.BuildConfig
import com.landaza.generic.R

class RetryAndOrderErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class ViewState {
        SERVER_ERROR, NO_INTERNET_ERROR
    }

    private var title: TextView? = null
    private var description: TextView? = null
    private var iconView: ImageView? = null
    private var retryButton: Button? = null
    private var ordersButton: Button? = null

    /**
     * Runs during construction, so the cached child views exist before any updateState or listener
     * call.
     */
    init {
        init()
    }

    fun init() {
        val content = inflate(context, R.layout.bottom_sheet_error_layout, this)
        title = content.findViewById(R.id.title)
        description = content.findViewById(R.id.description)
        iconView = content.findViewById(R.id.icon)

        retryButton = content.findViewById(R.id.retry_button)
        ordersButton = content.findViewById(R.id.orders_button)
        // The orders button stays visible only when the build supports orders; nothing here shows
        // it again.
        if(!BuildConfig.SUPPORT_MY_ORDER) {
            ordersButton?.gone()
        }
        // The negative button is always hidden, so this view offers only retry and orders.
        val negativeButton: View = content.findViewById<View>(R.id.negativeButton)
        negativeButton.gone()
    }

    fun updateState(state: ViewState) {
        when (state) {
            ViewState.SERVER_ERROR -> {
                title?.setText(R.string.dns_missing_url_title)
                description?.setText(R.string.dns_missing_url_message)
                iconView?.setImageResource(R.drawable.ic_server_error)
            }
            ViewState.NO_INTERNET_ERROR -> {
                title?.setText(R.string.networking_noInternet_title)
                description?.setText(R.string.networking_noInternet_message)
                iconView?.setImageResource(R.drawable.ic_no_internet)
            }
        }
    }

    /**
     * A later call replaces the earlier listener; unlike the sheets, no dismissal happens on
     * click.
     */
    fun setRetryClickListener(listener: View.OnClickListener) {
        retryButton?.setOnClickListener(listener)
    }

    fun setMyOrdersClickListener(listener: View.OnClickListener) {
        ordersButton?.setOnClickListener(listener)
    }

}
