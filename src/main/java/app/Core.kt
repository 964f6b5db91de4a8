package app

import analytics.Analytics
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.mirorix.malus.core.net.TunnelService
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import settings.Settings

/**
 * The application-wide context, JSON instance and tunnel service entry points; [init] runs first in
 * the application's onCreate.
 */
object Core {
    lateinit var app: Application
        private set

    /** The activity opened by the tunnel notification. */
    lateinit var configureClass: KClass<out Activity>
        private set

    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val analytics: Analytics get() = Analytics

    fun init(app: Application, configureClass: KClass<out Activity>) {
        this.app = app
        this.configureClass = configureClass
    }

    fun startService() {
        ContextCompat.startForegroundService(
            app,
            Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_CONNECT)
        )
    }

    fun stopService() {
        app.startService(Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_DISCONNECT))
    }

    /** Starts the tunnel after boot when auto start is on and the VPN permission is still granted. */
    fun onBootCompleted() {
        if (Settings.autoStartEnabled() && VpnService.prepare(app) == null) {
            startService()
        }
    }
}
