/*
 * FrameLayout that inflates a background-plus-spinner layout into itself, shows it only after a
 * delay, and keeps it up for a minimum time once it is visible. show() posts delayedShow. hide()
 * either cancels that or posts delayedHide for the remaining show time, and both runnables run on
 * the view's message queue through postDelayed. startTime, postedShow, postedHide and dismissed
 * are the shared state, and startTime stays -1 until the spinner has actually appeared.
 */
package com.landaza.generic.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.landaza.generic.R

import kotlin.jvm.JvmOverloads

/**
 * <p>
 * The ContentLoadingProgressBar implements a ProgressBar that waits a minimum time to be dismissed before showing.
 * Once visible, the progress bar will be visible for a minimum amount of time to avoid unpleasant blinking due to
 * too rapid disappearance.</p>
 * <p>
 * Once the progress bar has been requested to be hidden, two different situations may arise:</p>
 * <ol>
 * <li>If current visible duration has not reached MIN_SHOW_TIME, it will stay visible until it reaches that point.</li>
 * <li>If current visible duration exceeds MIN_SHOW_TIME, it will be hidden immediately.</li>
 * </ol>
 * <p>
 * In the same way, if the progress bar has been requested to be visible:</p>
 * <ol>
 * <li>If it is currently hidden, it won't be shown until MIN_DELAY has been reached. If hide() has been called in
 * the mean time, the progress bar will never be visible.</li>
 * <li>If it is already visible, it will be shown for MIN_SHOW_TIME.</li>
 * </ol>
 */
class LBContentLoadingProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    private val MIN_SHOW_TIME: Int = 500 // ms
    private val MIN_DELAY: Int = 500 // ms
    /**
     * Set by delayedShow when the inner views turn visible. A value of -1 means not yet shown,
     * which hide() treats as a case for hiding at once.
     */
    private var startTime: Long  = -1
    private var postedHide: Boolean = false
    private var postedShow: Boolean = false
    /**
     * Set by hide(), so a delayedShow that still runs afterwards leaves the views hidden.
     */
    private var dismissed: Boolean = false

    private val delayedHide = Runnable {
        postedHide = false
        startTime = -1

        visibility = View.GONE
        val layout = findViewById<FrameLayout>(R.id.progressBackground)
        layout.visibility = View.GONE
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.GONE
    }

    private val delayedShow = Runnable {
        postedShow = false
        if (!dismissed) {
            startTime = System.currentTimeMillis()
            visibility = View.VISIBLE
            val layout = findViewById<FrameLayout>(R.id.progressBackground)
            layout.visibility = View.VISIBLE
            val progress = findViewById<ProgressBar>(R.id.progressBar)
            progress.visibility = View.VISIBLE
        }
    }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.layout_content_loading_progress_bar,this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The view starts fully hidden. The inner views need hiding too, because show() makes only
        // the outer frame visible right away.
        visibility = View.GONE
        val layout = findViewById<FrameLayout>(R.id.progressBackground)
        layout.visibility = View.GONE
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.GONE
    }

    private fun removeCallbacks() {
        this.removeCallbacks(delayedHide)
        this.removeCallbacks(delayedShow)
    }

    /**
     * Hide the progress view if it is visible. The progress view will not be
     * hidden until it has been shown for at least a minimum show time. If the
     * progress view was not yet visible, cancels showing the progress view.
     */
    fun hide() {
        dismissed = true
        removeCallbacks(this.delayedShow)
        postedShow = false
        // Example: the spinner appeared at t=1000 and hide() comes at t=1200, so diff is 200 and
        // delayedHide is posted for the remaining 300 ms.
        val diff = System.currentTimeMillis() - startTime
        if (diff < MIN_SHOW_TIME && startTime != -1L) {
            // The progress spinner has not been shown long enough, post a delayed
            // message to hide it when it has been shown long enough.
            if (!postedHide) {
                postedHide = true
                postDelayed(delayedHide, MIN_SHOW_TIME - diff)
            }
        } else {
            // The progress spinner is shown, or was never shown at all (startTime = -1).
            // Hide the progress spinner now (if startTime == -1 removeCallbacks will simply do nothing).
            visibility = View.GONE
            val layout = findViewById<FrameLayout>(R.id.progressBackground)
            layout.visibility = View.GONE
            val progress = findViewById<ProgressBar>(R.id.progressBar)
            progress.visibility = View.GONE
            postedShow = false
        }
    }

    fun show() {

        // Reset so that a hide() arriving before delayedShow fires hides at once instead of
        // waiting out a minimum show time.
        startTime = -1
        dismissed = false
        // Only the outer frame becomes visible here. The background and spinner stay hidden until
        // delayedShow runs MIN_DELAY later, and a hide() in between keeps them hidden.
        visibility = View.VISIBLE
        removeCallbacks(this.delayedHide)
        postedHide = false
        // A show() while one is already pending does not restart the delay.
        if (!postedShow) {
            postedShow = true
            // Wait MIN_DELAY to display spinner and give a chance to hide if caller has requested.
            postDelayed(delayedShow, MIN_DELAY.toLong())
        }
    }
}
