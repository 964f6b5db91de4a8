/*
 * Fills a notice screen with a title, tips and a QR code image chosen by the host activity.
 * onAttach takes the host as a NoticeContentProvider, and onViewCreated then reads its type:
 * PRIVACY shows a bundled QR drawable with privacy texts and a URL, while FEEDBACK decodes the
 * provider's qrcode string into a bitmap. The back button finishes the host activity.
 */
package com.mirorix.malus.tv.notice

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.fragment.app.Fragment
import coil.load
import com.mirorix.malus.tv.R
import ui.binding.NoticeBinding
import viewbinding.viewBinding

class NoticeFragment : Fragment(R.layout.fragment_notice) {

    // region Content Provider
    interface NoticeContentProvider {
        val type: NoticeType
        val qrcode: String
    }

    enum class NoticeType {
        PRIVACY,
        FEEDBACK
    }

    /**
     * Set in onAttach, which runs before onViewCreated, so bindContent can read it.
     */
    private lateinit var provider: NoticeContentProvider
    // endregion

    // region Binding
    private object NoticeBinder : (View) -> NoticeBinding {
        override fun invoke(view: View) = NoticeBinding.bind(view)
    }

    private val binding: NoticeBinding by viewBinding(NoticeBinder)
    // endregion

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at once when the host activity does not implement the provider interface.
        provider = context as? NoticeContentProvider
            ?: throw ClassCastException(
                "$context must implement NoticeContentProvider"
            )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContent()
    }

    private fun bindContent() {
        val binding = binding
        val qrcodeImage = binding.noticeQrcodeImage
        when (provider.type) {
            NoticeType.PRIVACY -> {
                qrcodeImage.load(R.drawable.qrcode_privacy)
                binding.noticeTitleLabel.setText(R.string.setting_privacy_policy_title)
                binding.noticeTipLabel.setText(R.string.purchase_tip_1)
                binding.noticeUrlLabel.setText(R.string.setting_privacy_policy_url)
                binding.noticeTip2Label.setText(R.string.purchase_tip_2)
            }
            NoticeType.FEEDBACK -> {
                // the qrcode is a data URI; the image bytes follow the comma
                val bytes = Base64.decode(provider.qrcode.split(",")[1], Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                qrcodeImage.load(bitmap)
                // This branch sets no URL or second tip, so those labels keep whatever the layout
                // gives them.
                binding.noticeTitleLabel.setText(R.string.feedback_title)
                binding.noticeTipLabel.setText(R.string.feedback_tip)
            }
        }
        with(binding.noticeBackButton) {
            // Made focusable so key navigation can select it; clearFocus drops any focus it holds
            // at this point.
            isFocusable = true
            clearFocus()
            setOnClickListener {
                onCloseClicked(it)
            }
        }
    }

    private fun onCloseClicked(view: View) {
        requireActivity().finish()
    }
}
