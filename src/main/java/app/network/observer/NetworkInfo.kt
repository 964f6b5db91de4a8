package app.network.observer

import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import app.Core

/** The interface name of a network, as the core's `-if-name` takes it. */
object NetworkInfo {
    private val connectivity: ConnectivityManager
        get() = ContextCompat.getSystemService(Core.app, ConnectivityManager::class.java)!!

    fun ifName(): String? = connectivity.activeNetwork?.let { ifName(it) }

    fun ifName(network: Network): String? = connectivity.getLinkProperties(network)?.interfaceName
}
