/*
 * Error sheet with only a title and an OK button that dismisses it.
 */
package com.landaza.generic.ui

import android.view.View
import android.widget.TextView
import com.landaza.generic.R

class SimpleErrorBottomSheet : AbstractBottomSheet() {

    override var layoutRes: Int = R.layout.bottom_sheet_simple_error_layout

    /**
     * Must be assigned before the views are bound, or reading it throws.
     */
    lateinit var title: String

    override fun bindViews(rootView: View) {
        val titleView: TextView = rootView.findViewById<TextView>(R.id.title)
        titleView.text = title
        rootView.findViewById<View>(R.id.ok_button).setOnClickListener {
            dismiss()
        }
    }
}
