/*
 * Hosts the proxy mode screen and, acting as the fragment's delegate, swaps in the app filter list
 * once a mode that needs it is chosen.
 */
package com.mirorix.malus.tv.proxymode

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.proxymode.applist.AppFilterFragment

class ProxyModeActivity : FragmentActivity(), ProxyModeFragment.ProxyModeDelegate {

    override fun onModeSelected() {
        val transaction = supportFragmentManager.beginTransaction()
        // The incoming fragment slides in while the outgoing one keeps a no-op animation.
        transaction.setCustomAnimations(R.anim.slide_in_end, R.anim.do_nothing)
        transaction.replace(R.id.proxy_mode_fragment, AppFilterFragment())
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_mode)
    }
}
