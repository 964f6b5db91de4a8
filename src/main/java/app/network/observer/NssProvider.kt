package app.network.observer

import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import app.Core

/** The DNS servers of a network, comma-joined, as the core's `-nss` takes them. */
object NssProvider {
    private val connectivity: ConnectivityManager
        get() = ContextCompat.getSystemService(Core.app, ConnectivityManager::class.java)!!

    fun defaultNss(): String = connectivity.activeNetwork?.let { nssFor(it) } ?: ""

    fun nssFor(network: Network): String =
        connectivity.getLinkProperties(network)?.dnsServers?.joinToString(",") { it.hostAddress ?: "" } ?: ""
}
