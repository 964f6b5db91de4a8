/*
 * Hosts the proxy route screen by inflating a layout that holds the route list.
 */
package com.mirorix.malus.tv.proxyroute

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.mirorix.malus.tv.R

class ProxyRouteActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_route)
    }

}
