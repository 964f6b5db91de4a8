package vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.Core
import app.core.CoreStats
import app.network.observer.TunnelController.TunnelState
import com.mirorix.malus.core.net.TunnelService

/**
 * A local binding to [TunnelService] for one [Listener]. With [listenForDeath], the listener is
 * asked to bind again when the service dies.
 */
class VpnConnection(private val listenForDeath: Boolean) : ServiceConnection {
    interface Listener {
        fun onManagerConnected(manager: TunnelService)
        fun onStatusChanged(state: TunnelState)
        fun onStatsUpdated(stats: CoreStats)
        fun onDisconnected()
        fun onBindConnection()
    }

    private var context: Context? = null
    private var listener: Listener? = null
    private var service: TunnelService? = null

    fun bind(context: Context, listener: Listener) {
        this.context = context
        this.listener = listener
        context.bindService(Intent(context, TunnelService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    /** Stops telling [listener] and unbinds from the service. */
    fun removeListener(listener: Listener) {
        service?.controller?.notifier?.removeListener(listener)
        if (listener != this.listener) return
        context?.unbindService(this)
        context = null
        this.listener = null
        service = null
    }

    fun connect() {
        Core.startService()
    }

    fun disconnect() {
        Core.stopService()
    }

    fun currentState(): TunnelState = service?.controller?.state ?: TunnelState.IDLE

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val service = (binder as TunnelService.LocalBinder).service
        this.service = service
        listener?.let {
            service.controller.notifier.addListener(it)
            it.onManagerConnected(service)
        }
    }

    /** Called when the service's process dies. */
    override fun onServiceDisconnected(name: ComponentName) {
        service = null
        listener?.let {
            if (listenForDeath) it.onBindConnection()
            it.onDisconnected()
        }
    }
}
