package app.network.observer

import android.os.Handler
import android.os.Looper
import app.core.CoreStats
import app.network.observer.TunnelController.TunnelState
import java.util.concurrent.CopyOnWriteArrayList
import vpn.VpnConnection

/**
 * Tells the listeners bound through [VpnConnection] about the tunnel's state and the core's stats,
 * always on the main thread.
 */
class StatusNotifier(controller: TunnelController) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<VpnConnection.Listener>()

    fun addListener(listener: VpnConnection.Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: VpnConnection.Listener) {
        listeners.remove(listener)
    }

    fun notifyState(state: TunnelState) {
        handler.post { listeners.forEach { it.onStatusChanged(state) } }
    }

    fun notifyStats(stats: CoreStats) {
        handler.post { listeners.forEach { it.onStatsUpdated(stats) } }
    }
}
