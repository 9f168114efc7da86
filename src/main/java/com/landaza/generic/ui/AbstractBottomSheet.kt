/*
 * Base class for bottom sheets that wraps a subclass layout inside the shared bottom_sheet_layout
 * frame and opens the sheet fully expanded. setupDialog inflates the frame, inflates layoutRes
 * into its container, hands that child to bindViews, and registers a show listener that expands
 * the sheet.
 */
package com.landaza.generic.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.support.annotation.LayoutRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.View
import android.widget.FrameLayout

import com.landaza.generic.R

abstract class AbstractBottomSheet : BottomSheetDialogFragment() {

    @get:LayoutRes
    abstract var layoutRes: Int

    abstract fun bindViews(rootView: View)

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog?, style: Int) {
        super.setupDialog(dialog, style)

        val rootView = View.inflate(context, R.layout.bottom_sheet_layout, null)

        dialog?.setContentView(rootView)

        // The parent only exists once setContentView has run, so this step must stay after it.
        rootView.parent.run {
            (this as View).setBackgroundColor(Color.TRANSPARENT)
        }

        val childView = View.inflate(context, layoutRes, null)
        rootView.findViewById<FrameLayout>(R.id.container).addView(childView)

        bindViews(childView)

        // Expansion waits for the show event, when design_bottom_sheet is present in the dialog
        // and its behaviour can be fetched.
        dialog?.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            val behavior = BottomSheetBehavior.from(
                bottomSheetDialog?.findViewById<View>(R.id.design_bottom_sheet)
            )
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
