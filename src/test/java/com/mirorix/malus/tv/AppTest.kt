package com.mirorix.malus.tv

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.RoomDatabase
import app.network.ApiClient
import app.session.AccountManager
import backend.StubBackend
import com.mirorix.malus.core.database.PublicDatabase
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import config.ConfigStore
import android.content.Intent
import com.mirorix.malus.core.net.TunnelService
import com.mirorix.malus.tv.main.MainActivity
import org.junit.Before
import org.robolectric.Robolectric
import java.net.ServerSocket
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import app.Core

/**
 * Base of the app's tests: the app (started by Robolectric as MalusApp) talks to the backend
 * stand-in on this machine, and starts from empty stores.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    @Before
    fun startFromScratch() {
        useBackend()
        clearTables(PublicDatabase::class.java.getDeclaredField("lazyInstance").run {
            isAccessible = true
            (get(null) as Lazy<*>).takeIf { it.isInitialized() }?.value as RoomDatabase?
        })
        clearTables(ConfigInfoDatabase.instance)
        AccountManager.getInstance().clearUser()
        ConfigStore.getInstance().clear()
        // Each test has a new Application; the bus would still hold the receivers of earlier tests' screens.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").run {
            isAccessible = true
            set(null, null)
        }
    }

    /** Points the app at the backend stand-in (each test starts so). */
    fun useBackend() = ApiClient.configure("official", "Malus", arrayOf(backend.address))

    /** Points the app at a closed port on this machine: every request fails. */
    fun cutOffBackend() = ApiClient.configure("official", "Malus", arrayOf("127.0.0.1:" + ServerSocket(0).use { it.localPort }))

    private fun clearTables(db: RoomDatabase?) {
        db?.clearAllTables()
    }

    /** A user of the backend with [planDays] of TURBO (none when 0), signed in on the app. */
    fun signIn(email: String = "tv@example.com", planDays: Int = 0): User {
        backend.grantPlan(email, planDays)
        val user = Core.json.decodeFromJsonElement(User.serializer(), backend.user(email)!!)
        AccountManager.getInstance().setUser(user)
        return user
    }

    /** The tunnel service bound to the main screen [openMain] opened last. */
    lateinit var tunnel: TunnelService

    /** Opens the main screen; Robolectric binds no service by itself, so the host hands it the tunnel service's binder. */
    fun openMain(): MainActivity {
        tunnel = Robolectric.buildService(TunnelService::class.java).create().get()
        val intent = Intent(Core.app, TunnelService::class.java)
        shadowOf(Core.app).setComponentNameAndServiceForBindService(intent.component, tunnel.onBind(intent))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until [done] holds, while the backend answers on its own threads. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    companion object {
        val backend: StubBackend by lazy { StubBackend.start() }
    }
}
