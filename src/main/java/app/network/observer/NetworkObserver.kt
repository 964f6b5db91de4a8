/*
 * Tracks the device's current network and passes each change to listeners stored by key. Callers'
 * subscribe and unsubscribe requests and the platform callbacks all become messages on one actor
 * channel, so the listener map, the pending list and the current network are only touched by that
 * actor's coroutine. The platform callback is registered when the first listener arrives and
 * unregistered when the last one leaves, which also clears the current network.
 */
package app.network.observer

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.runBlocking
import logging.Logger
import platform.AppNetwork
import util.PendingCall

object NetworkObserver {

    /**
     * Reset to false before each requestNetwork attempt and set to true when that request is
     * refused with a SecurityException.
     */
    private var restricted = false

    //Listeners
    suspend fun subscribe(key: Any, listener: (Network?) -> Unit) {
        // Suspends until the actor accepts the message; the listener then runs on the Main
        // dispatcher, right away if a network is already known.
        events.send(NetworkEvent.Subscribe(key, listener))
    }

    /**
     * A key that isn't registered changes nothing.
     */
    suspend fun unsubscribe(key: Any) {
        events.send(NetworkEvent.Unsubscribe(key))
    }

    //Registration
    private fun registerCallback() {
        // Only API levels from N up to, but not including, P use the default-network callback;
        // every other level goes through requestNetwork with the built request.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..<Build.VERSION_CODES.P) {
            AppNetwork.cm.registerDefaultNetworkCallback(CallbackHandler)
        } else {
            try {
                restricted = false
                AppNetwork.cm.requestNetwork(request, CallbackHandler)
            }
            //requestNetwork may throw a SecurityException; remember that the request was refused
            catch(e : SecurityException) {
                // The exception is logged on every API level except M.
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
                    Logger.d(e)
                restricted = true
            }
        }
    }

    private fun unregisterCallback() {
        AppNetwork.cm.unregisterNetworkCallback(CallbackHandler)
    }

    //Network request builder
    private val request = NetworkRequest.Builder().apply {
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        // On M only, the validated and captive-portal capabilities are removed from the request.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        }
    }.build()

    //Single producer consumer
    // NetworkEvent is a sealed class so callers can pass listener/key
    private sealed class NetworkEvent {
        class Subscribe(val key: Any, val listener: (Network?) -> Unit) : NetworkEvent()
        class Unsubscribe(val key: Any) : NetworkEvent()
        class Available(val network: Network) : NetworkEvent()
        class CapabilitiesChanged(val network: Network) : NetworkEvent()
        class Lost(val network: Network) : NetworkEvent()
    }

    // Actor that receives all network events / subscription changes.
    // Using an actor ensures all operations are serialized.
    // It runs on the Main dispatcher and owns the listeners map and the pending list.
    private val events = GlobalScope.actor<NetworkEvent>(Dispatchers.Main) {
        val listeners = mutableMapOf<Any, (Network?) -> Unit>()
        // Items here are handed to PendingCall.flush when a network becomes available.
        val pending = mutableListOf<Any>()
        // The last network reported available and not yet lost, or null if there is none or the
        // last listener has left.
        var current: Network? = null

        for (ev in channel) {
            when (ev) {
                is NetworkEvent.Subscribe -> {
                    // register platform callback when the first listener arrives
                    if (listeners.isEmpty())
                        registerCallback()
                    // A duplicate key replaces the earlier listener without registering again,
                    // because the map is no longer empty.
                    listeners[ev.key] = ev.listener
                    // Immediately notify the new listener of the current network
                    if (current != null)
                        ev.listener(current)
                }
                is NetworkEvent.Unsubscribe -> {
                    // With no listeners the callback is already unregistered, so it isn't
                    // unregistered a second time.
                    if (listeners.isEmpty())
                        continue
                    // Only removing the last existing key unregisters: with two listeners,
                    // removing one keeps the callback active.
                    if (listeners.remove(ev.key) != null && listeners.isEmpty()) {
                        current = null
                        unregisterCallback()
                    }
                }
                is NetworkEvent.Available -> {
                    // A new network replaces the current one, for example when Wi-Fi gives way to
                    // cellular.
                    current = ev.network
                    //Flush pending
                    for (item in pending) {
                        PendingCall.flush(item)
                        throw NullPointerException()
                    }
                    pending.clear()
                    //Notify listeners
                    for (l in listeners.values)
                        l(ev.network)
                }
                is NetworkEvent.CapabilitiesChanged -> {
                    // Capability changes on any network other than the current one are ignored.
                    if (current == ev.network) {
                        // Notify current listeners
                        for (l in listeners.values)
                            l(current)
                    }
                }
                is NetworkEvent.Lost -> {
                    // A loss of a network that has already been replaced, such as the old Wi-Fi
                    // after a switch, leaves the current network in place.
                    if (current == ev.network) {
                        current = null
                        for (l in listeners.values)
                            l(null)
                    }
                }
            }
        }
    }

    /**
     * The platform calls these methods on its own thread; runBlocking holds that thread until the
     * actor accepts the event.
     */
    private object CallbackHandler : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runBlocking {
                // Send a message into the actor so it can process it.
                events.send(NetworkEvent.Available(network))
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            runBlocking {
                events.send(NetworkEvent.CapabilitiesChanged(network))
            }
        }

        override fun onLost(network: Network) {
            runBlocking { events.send(NetworkEvent.Lost(network)) }
        }
    }
}
