/*
 * Runs one tunnel session from start to stop and reports each state change and each stats sample
 * to a StatusNotifier. start sets CONNECTING, creates the process and stats collector, then a
 * main-thread coroutine prepares assets, launches the native core, waits for the handler's
 * session, marks CONNECTED and arms an expiry timer. stopTunnel cancels the connect and expiry
 * jobs in that order, releases collector, core and handler scopes, then stops the service or
 * resets settings. updateUnderlyingNetwork pushes network changes to the running core over its RPC
 * socket.
 */
package app.network.observer

import android.app.Service
import android.net.Network
import app.core.CoreAssets
import app.core.CoreStats
import app.core.FileManager
import app.core.NativeCore
import com.mirorix.malus.core.net.RpcCommand
import com.mirorix.malus.core.net.TunnelService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import logging.Logger
import settings.Settings

class TunnelController(private val service: Service) : StatsCollector.StatsListener {
    /**
     * Equal values are ignored, so each transition is notified once; the notifier runs before the
     * field is written, so state still reads the old value during notifyState.
     */
    var state: TunnelState = TunnelState.IDLE
        set(value) {
            if (value == field) return
            notifier.notifyState(value)
            field = value
        }

    val notifier = StatusNotifier(this)
    var listener: TunnelHandler? = null
    var core: NativeCore? = null

    var statsCollector: StatsCollector? = null
        private set

    private var process: TunnelProcess? = null
    private var connectJob: Job? = null
    private var disconnectJob: Job? = null
    /**
     * Zero means not connected: it is set when the session is up and reset to zero on stop.
     */
    private var connectTime = 0L

    private val configFilePath: String get() =
        FileManager.configFile(Settings.configName()).absolutePath

    /** Launches the native core with the current configuration. */
    private fun launchNativeCore() {
        val coreArgs = listOf(
            File(service.applicationInfo.nativeLibraryDir, "libwormhole.so").absolutePath,
            "-rule", configFilePath,
            "-token", Settings.token(),
            "-type", Settings.type(),
            "-extra", Settings.extra(),
            "-geoip", FileManager.geoIpFile().absolutePath,
            "-guard-sock", FileManager.guardSockFile().absolutePath,
            "-rpc-sock", FileManager.rpcSockFile().absolutePath,
            "-stat-sock", FileManager.statSockFile().absolutePath,
            "-socks", "127.0.0.1:4201",
            "-dnsgw", "127.0.0.1:5450",
            "-nss", NssProvider.defaultNss(),
            "-log", FileManager.logFile().absolutePath,
            "-if-name", NetworkInfo.ifName() ?: "",
            "-verbose",
        )
        // Relies on start having just assigned core; token and extra are cleared after being
        // passed, so a later launch reads them empty unless they are set again.
        core!!.start(coreArgs)
        Settings.setToken("")
        Settings.setExtra("")
    }

    /**
     * Every release receives the stop coroutine's scope.
     */
    private fun releaseResources(scope: CoroutineScope) {
        statsCollector?.listener?.releaseScope(scope)
        statsCollector = null
        core?.run { release(scope) }
        core = null
        listener?.releaseScope(scope)
    }

    interface TunnelHandler {
        suspend fun awaitSession()
        fun releaseScope(scope: CoroutineScope)
    }

    enum class TunnelState {
        IDLE, CONNECTING, CONNECTED, STOPPING, STOPPED
    }

    var connectedAt: Long
        get() = connectTime
        set(value) {
            connectTime = value
        }

    /**
     * @param destroy When true, [Settings.reset] is called instead of stopping the service.
     */
    fun stopTunnel(destroy: Boolean = false) {
        // Stop can be requested from several paths (core callback, failures, expiry, user), so
        // repeats after the first are no-ops.
        if (state == TunnelState.STOPPING || state == TunnelState.STOPPED)
            return

        state = TunnelState.STOPPING
        // Main.immediate runs the body at once when already on the main thread instead of posting
        // it.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // The connect job is cancelled and joined first so it cannot set CONNECTED or start a
            // new expiry wait after this point.
            connectJob?.cancelAndJoin()
            disconnectJob?.cancelAndJoin()

            releaseResources(this)
            state = TunnelState.STOPPED
            connectedAt = 0L
            process?.release()
            process = null
            if (destroy) Settings.reset() else service.stopSelf()
        }
    }

    /**
     * Updates the NSS and interface of the core to correspond to an active network.
     */
    fun updateUnderlyingNetwork(network: Network) {
        // sendCommand waits 50 << i ms before each of its 7 attempts (50, 100, … 3200), up to 6350
        // ms in all, before logging a failure.
        GlobalScope.launch {
            val nss = NssProvider.nssFor(network)
            val ifName = NetworkInfo.ifName(network)

            RpcClient.sendCommand(
                FileManager.rpcSockFile(),
                RpcCommand(
                    "UpdateUnderlyingNetwork", buildJsonObject {
                        put("if", ifName)
                        put("nss", nss)
                    }
                )
            )
        }
    }

    override fun onStats(stats: CoreStats) {
        notifier.notifyStats(stats)
    }

    private suspend fun awaitExpiry() {
        val expiry = Settings.expiresAt()
        val now = System.currentTimeMillis()
        // A non-positive expiry means no limit, and an already passed expiry returns without
        // stopping; for example, expiry = now + 60000 waits 60 s.
        if (expiry <= 0 || expiry <= now) return
        delay(expiry - now)
        // This should only be called when the VPN is automatically stopped.
        // Manual user-initiated stops should cancel this coroutine first.
        process?.stop()
        stopTunnel()
    }

    /**
     * State is set without checking the current value.
     */
    fun start() {
        state = TunnelState.CONNECTING
        process = TunnelProcess(service)
        statsCollector = StatsCollector(FileManager.statSockFile()).apply {
            addListener(this@TunnelController)
        }

        connectJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                CoreAssets.prepare()
                // The lambda handed to NativeCore calls stopTunnel; the state guard keeps a
                // repeated call harmless.
                core = NativeCore { stopTunnel() }
                launchNativeCore()
                // With no listener set, the tunnel is marked connected as soon as the core is
                // launched.
                listener?.awaitSession()

                state = TunnelState.CONNECTED
                connectTime = System.currentTimeMillis()
                // Launched in this coroutine's scope, so it is a child of the connect job.
                disconnectJob = launch { awaitExpiry() }
            } catch (e: CancellationException) {
                // Cancelled, manual disconnection.
            } catch (t: Throwable) {
                // A NullConnectionException is not logged, yet it still stops the tunnel.
                if (t !is TunnelService.NullConnectionException) {
                    Logger.error(t)
                }
                stopTunnel()
            } finally {
                // Cleared on every exit path so a later stop does not cancel a finished job; the
                // expiry wait outlives this body, so it stays tracked for stopTunnel to cancel.
                connectJob = null
            }
        }
    }
}
