/*
 * A non-cancelable terms dialog: confirming records acceptance in Settings and closes it, while
 * cancelling finishes the host activity. show adds it under its class-name tag. dismiss routes
 * through a guarded dismissAllowingStateLoss and also clears the showing flag.
 */
package com.mirorix.malus.tv.guide

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mirorix.malus.tv.R
import ui.binding.TermBinding
import settings.Settings
import ui.applyFocusEffect
import viewbinding.viewBinding

class TermDialogFragment : DialogFragment(R.layout.fragment_term_dialog) {
    private val binding by viewBinding(TermBinding::bind)
    private var isShowing = false

    fun show(manager: FragmentManager) {
        // isShowing covers the gap before the committed transaction marks the fragment as added,
        // and the tag check skips adding when another instance already holds the tag.
        if (!isAdded && !isShowing) {
            isShowing = true
            val tagInUse = manager.findFragmentByTag(TermDialogFragment::class.java.simpleName) != null
            if (!tagInUse) {
                val transaction = manager.beginTransaction()
                transaction.attach(this)
                transaction.add(this, TermDialogFragment::class.java.simpleName)
                transaction.commit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_MinWidth)
        // With cancelling by back or outside touch turned off, the two buttons are the only ways
        // out.
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.termConfirmButton.applyFocusEffect()
        binding.termCancelButton.applyFocusEffect()
        binding.termConfirmButton.setOnClickListener(::onConfirmClick)
        binding.termCancelButton.setOnClickListener(::onCancelClick)
    }

    private fun onConfirmClick(v: View) {
        Settings.setTermsAccepted(true)
        dismiss()
    }

    private fun onCancelClick(v: View) {
        requireActivity().finish()
    }

    override fun dismiss() {
        isShowing = false
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // Skipped when not added, so a dismiss before the fragment is attached does nothing beyond
        // resetting isShowing.
        if (isAdded) {
            super.dismissAllowingStateLoss()
        }
    }
}
