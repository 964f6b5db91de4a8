/*
 * Hosts the notice screen and supplies its content: a NoticeFragment attached to this activity
 * reads type and qrcode through NoticeContentProvider. Callers build the launch intent with one of
 * the two companion factories, which set the extras these properties read.
 */
package com.mirorix.malus.tv.notice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.mirorix.malus.tv.R

class NoticeActivity : FragmentActivity(),
    NoticeFragment.NoticeContentProvider {

    // region Content Provider
    override val type: NoticeFragment.NoticeType by lazy {
        // A missing "is_feedback" extra counts as false, so such an intent shows the privacy
        // notice.
        if (intent.getBooleanExtra("is_feedback", false)) {
            NoticeFragment.NoticeType.FEEDBACK
        } else {
            NoticeFragment.NoticeType.PRIVACY
        }
    }

    /**
     * Lazy, so the non-null assertion runs only on first read; the privacy intent carries no
     * "qrcode" extra, and the fragment reads this only for FEEDBACK.
     */
    override val qrcode: String by lazy {
        intent.getStringExtra("qrcode")!!
    }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
    }

    companion object {
        fun createPrivacyIntent(context: Context): Intent {
            val intent = Intent(context, NoticeActivity::class.java)
            intent.putExtra("is_feedback", false)
            return intent
        }

        fun createFeedbackIntent(context: Context, qrcode: String): Intent {
            val intent = Intent(context, NoticeActivity::class.java)
            intent.putExtra("is_feedback", true)
            intent.putExtra("qrcode", qrcode)
            return intent
        }
    }
}
