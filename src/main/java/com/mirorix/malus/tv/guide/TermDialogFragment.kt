package com.mirorix.malus.tv.guide

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.databinding.FragmentTermDialogBinding
import settings.TermsStore
import ui.setupButton
import viewbinding.viewBinding

class TermDialogFragment : DialogFragment(R.layout.fragment_term_dialog) {
    private val binding by viewBinding(FragmentTermDialogBinding::bind)
    private var isShowing = false

    fun show(manager: FragmentManager) {
        if (!r0() && !isShowing) {
            isShowing = true
            val isAdded = manager.findFragmentByTag(TermDialogFragment::class.java.simpleName) != null
            if (!isAdded) {
                val beginTransaction = manager.beginTransaction()
                beginTransaction.o(this)
                beginTransaction.add(this, TermDialogFragment::class.java.simpleName)
                beginTransaction.j()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_MinWidth)
        t2(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.termConfirmButton.setupButton()
        binding.termCancelButton.setupButton()
        binding.termConfirmButton.setOnClickListener(::onConfirmClick)
        binding.termCancelButton.setOnClickListener(::onCancelClick)
    }

    private fun onConfirmClick(v: View) {
        TermsStore.setAccepted(true)
        i2()
    }

    private fun onCancelClick(v: View) {
        requireActivity().finish()
    }

    override fun i2() {
        isShowing = false
        j2()
    }

    override fun j2() {
        if (r0()) {
            super.j2()
        }
    }
}
