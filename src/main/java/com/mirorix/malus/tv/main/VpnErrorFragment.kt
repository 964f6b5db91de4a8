/*
 * A leanback error screen with a title, a support QR-code image, a description and a dismiss
 * button that finishes the hosting activity.
 */
package com.mirorix.malus.tv.main

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment
import com.mirorix.malus.tv.R

class VpnErrorFragment : ErrorSupportFragment() {

    private fun setupError() {
        imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.qrcode_support)
        message = getString(R.string.toggle_error_description)
        setDefaultBackground(true)
        buttonText = getString(R.string.dismiss_error)
        setButtonClickListener {
            // This finishes the whole hosting activity, not just this fragment.
            requireActivity().finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title is set in onCreate, together with the other error fields in setupError.
        title = getString(R.string.toggle_error_title)
        setupError()
    }
}
