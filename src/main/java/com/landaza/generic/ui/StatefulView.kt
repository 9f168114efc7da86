/*
 * Shows one state of a tab at a time: loading, the data (the list and swipe layout handed to it),
 * empty, error, no connection (with a sign-in button) or the handed retry/orders error view.
 * The handed views are hidden in every state that is not theirs; the swipe layout stays in the empty
 * and error states too, so that a pull can bring data in.
 */
package com.landaza.generic.ui

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.landaza.generic.R
import kotlin.properties.Delegates

class StatefulView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State {
        LOADING, DATA, EMPTY, ERROR, NO_CONNECTION, RETRY_AND_ORDER_VIEW_STATE
    }

    interface StatefulViewListener {
        fun onConnectionBtnClick()
    }

    private val content: View
    private val progress: View
    private val message: View
    private val image: ImageView
    private val title: TextView
    private val subtitle: TextView
    private val connectionButton: Button

    var listener: StatefulViewListener? = null

    // The tab hands these over once; each change shows the current state again
    var dataView: View? by rendering(null)
    var swipeRefreshLayout: SwipeRefreshLayout? by rendering(null)
    var retryAndOrderErrorView: RetryAndOrderErrorView? by rendering(null)
    var retryAndOrderViewState by rendering(RetryAndOrderErrorView.ViewState.SERVER_ERROR)
    @get:DrawableRes
    var emptyDrawable by rendering(0)
    var emptyTitle: String? by rendering(null)
    @get:DrawableRes
    var errorDrawable by rendering(0)
    var errorTitle: String? by rendering(null)
    var noConnectionTitle: String? by rendering(null)
    var noConnectionSubtitle: String? by rendering(null)

    var state = State.LOADING
        set(value) {
            field = value
            // A swipe refresh ends with whatever state the tab lands on
            swipeRefreshLayout?.isRefreshing = false
            render()
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_stateful, this, true)
        content = findViewById(R.id.stateful_content)
        progress = findViewById(R.id.stateful_progress)
        message = findViewById(R.id.stateful_message)
        image = findViewById(R.id.stateful_image)
        title = findViewById(R.id.stateful_title)
        subtitle = findViewById(R.id.stateful_subtitle)
        connectionButton = findViewById(R.id.stateful_connection_button)
        connectionButton.setOnClickListener { listener?.onConnectionBtnClick() }
        render()
    }

    private fun <T> rendering(initial: T) = Delegates.observable(initial) { _, _, _ -> render() }

    private fun render() {
        val showData = state == State.DATA
        val showRetry = state == State.RETRY_AND_ORDER_VIEW_STATE

        dataView?.let { if (showData) it.visbible() else it.gone() }
        val canPull = showData || state == State.EMPTY || state == State.ERROR
        swipeRefreshLayout?.let { if (canPull) it.visbible() else it.gone() }
        retryAndOrderErrorView?.let {
            if (showRetry) {
                it.updateState(retryAndOrderViewState)
                it.visbible()
            } else {
                it.gone()
            }
        }

        if (showData || showRetry) content.gone() else content.visbible()
        if (state == State.LOADING) progress.visbible() else progress.gone()

        when (state) {
            State.EMPTY -> showMessage(emptyDrawable, emptyTitle, null, false)
            State.ERROR -> showMessage(errorDrawable, errorTitle, null, false)
            State.NO_CONNECTION -> showMessage(0, noConnectionTitle, noConnectionSubtitle, true)
            else -> message.gone()
        }
    }

    private fun showMessage(@DrawableRes drawable: Int, titleText: String?, subtitleText: String?, withButton: Boolean) {
        message.visbible()
        if (drawable != 0) {
            image.setImageResource(drawable)
            image.visbible()
        } else {
            image.gone()
        }
        title.text = titleText
        subtitle.text = subtitleText
        if (subtitleText != null) subtitle.visbible() else subtitle.gone()
        if (withButton) connectionButton.visbible() else connectionButton.gone()
    }
}
