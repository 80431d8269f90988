/*
 * Dialog that shows a scrollable steps text. The caller creates it through newInstance, so the
 * text is kept in the arguments Bundle and survives recreation.
 */
package com.lorrorix.ehealth.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.SizeUtils

/**
 * 操作步骤: shows the steps text passed to newInstance; closed by its button or a touch outside.
 */
class OperatingStepsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val padding = SizeUtils.dp2px(20f)
        val textView = TextView(requireContext())
        // With no argument set, the dialog shows an empty text.
        textView.text = arguments?.getString(ARG_STEPS) ?: ""
        textView.textSize = 15f
        textView.setLineSpacing(0f, 1.3f)
        // There is no bottom padding because the dialog's button row sits below the text.
        textView.setPadding(padding, padding, padding, 0)
        val scrollView = ScrollView(requireContext())
        scrollView.addView(textView)
        return AlertDialog.Builder(requireContext())
            .setTitle("操作步骤")
            .setView(scrollView)
            .setPositiveButton("关闭", null)
            .create()
    }

    companion object {
        private const val ARG_STEPS = "ARG_STEPS"

        /**
         * Puts the text in the arguments rather than a field, so the framework restores it when it
         * recreates the fragment.
         */
        fun newInstance(steps: String): OperatingStepsFragment {
            val fragment = OperatingStepsFragment()
            val args = Bundle()
            args.putString(ARG_STEPS, steps)
            fragment.arguments = args
            return fragment
        }
    }
}
