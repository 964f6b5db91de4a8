package com.mirorix.malus.core.net

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import app.network.observer.TunnelController
import kotlinx.coroutines.CoroutineScope

/**
 * The VPN service: runs the [TunnelController] on [ACTION_CONNECT] and [ACTION_DISCONNECT], owns
 * the tunnel interface, and is bound locally by `vpn.VpnConnection`.
 */
class TunnelService : VpnService(), TunnelController.TunnelHandler {
    /** Thrown by [awaitSession] when the system gives no interface (VPN consent missing or revoked). */
    class NullConnectionException : Exception()

    inner class LocalBinder : Binder() {
        val service get() = this@TunnelService
    }

    val controller = TunnelController(this).also { it.listener = this }

    /** The controller's state as an ordinal of [TunnelController.TunnelState]. */
    val state: Int get() = controller.state.ordinal

    private val binder = LocalBinder()
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> controller.start()
            ACTION_DISCONNECT -> controller.stopTunnel()
        }
        return START_NOT_STICKY
    }

    override suspend fun awaitSession() {
        tunInterface = Builder()
            .addAddress(TUN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(TUN_DNS)
            .addDisallowedApplication(packageName)
            .establish() ?: throw NullConnectionException()
    }

    override fun releaseScope(scope: CoroutineScope) {
        tunInterface?.close()
        tunInterface = null
    }

    companion object {
        const val ACTION_CONNECT = "com.mirorix.malus.core.net.CONNECT"
        const val ACTION_DISCONNECT = "com.mirorix.malus.core.net.DISCONNECT"
        private const val TUN_ADDRESS = "172.19.0.1"
        private const val TUN_DNS = "172.19.0.2"
    }
}
