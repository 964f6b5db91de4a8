/*
 * Shows a screen whose content comes entirely from the activity_vpn_error layout.
 */
package com.mirorix.malus.tv.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.mirorix.malus.tv.R

class VpnErrorActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vpn_error)
    }
}
