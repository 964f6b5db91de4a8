/*
 * Routes the launch screen. It shows an error layout when the device cannot run a VPN, and the
 * guide layout when no user is signed in. Otherwise it opens MainActivity and finishes itself. The
 * background helper is set on every resume and released on destroy.
 */
package com.mirorix.malus.tv.guide

import app.session.AccountManager
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.main.MainActivity
import ui.BackgroundHelper

class GuideActivity : FragmentActivity() {
    private lateinit var backgroundHelper: BackgroundHelper

    //判断设备是否支持VPN服务
    private fun isVpnServiceAvailable(): Boolean {
        // prepare returns null once VPN consent is already granted; otherwise the returned consent
        // intent must have an activity that can handle it.
        val intent = VpnService.prepare(this)
        return intent == null || intent.resolveActivity(packageManager) != null
    }

    private fun initBackgroundHelper() {
        backgroundHelper = BackgroundHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBackgroundHelper()
        if (!isVpnServiceAvailable()) {
            setContentView(R.layout.activity_guide_error)
            return
        }

        if (!AccountManager.getInstance().hasUser()) {
            setContentView(R.layout.activity_guide)
        } else {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        backgroundHelper.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        backgroundHelper.setBackground(R.drawable.bg_guide)
    }
}
