package com.mirorix.malus.core

import android.content.BroadcastReceiver
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.Core
import logging.Logger

class VpnRequestActivity : FragmentActivity() {
    private var receiver: BroadcastReceiver? = null
    private fun requestVpnPermission() {
        // VpnService.prepare returns null when this app already holds VPN consent, and otherwise
        // returns the system consent dialog intent.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, 1)
        } else {
            // Permission already granted: continue as if the dialog returned OK
            onActivityResult(1, RESULT_OK, null)
        }
    }

    /**
     * The request code is not checked, so any result delivered here starts or skips the service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            Core.startService()
        } else {
            Logger.error("Failed to start VpnService from onActivityResult: $data")
        }

        // The activity finishes whether consent was granted or refused, so it never stays on
        // screen after the request.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestVpnPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        receiver?.let { unregisterReceiver(it) }
    }

    companion object
}
