package com.mirorix.malus.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.Core
import app.core.FileManager
import com.mirorix.malus.tv.applist.AppListActivity
import com.mirorix.malus.tv.main.MainActivity
import com.mirorix.malus.tv.proxymode.ProxyModeActivity
import com.mirorix.malus.tv.proxymode.applist.AppFilterFragment
import config.ConfigStore
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import settings.Settings

class ProxyModeTest : AppTest() {
    private lateinit var main: MainActivity

    /** The main screen of a user with a plan, once it has the remote config. */
    private fun startMain() {
        signIn(planDays = 30)
        main = openMain()
        waitUntil { ConfigStore.getInstance().proxyModes != null }
    }

    private fun modeScreen() = Robolectric.buildActivity(ProxyModeActivity::class.java).setup().get()

    private fun rows(list: RecyclerView): List<View> {
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); list.childCount == (list.adapter?.itemCount ?: 0) }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun modeListShowsTheFetchedModesAndPickingOneStoresItBroadcastsAndMovesOn() {
        Settings.setMode("global")
        startMain()
        var refreshes = 0
        LocalBroadcastManager.getInstance(Core.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshes++ }
        }, IntentFilter("refresh_mode"))

        var screen = modeScreen()
        var modes = rows(screen.requireViewById(R.id.proxyModeList))
        assertEquals(listOf("Smart", "Global", "Selected apps"), modes.map { it.text(R.id.modeLabel) })
        assertEquals(listOf(false, true, false), modes.map { it.isSelected })
        modes[0].performClick()
        waitUntil { refreshes == 1 }
        assertEquals("smart", Settings.mode())
        assertFalse(Settings.appFilterEnabled())
        assertTrue(screen.isFinishing)

        screen = modeScreen()
        modes = rows(screen.requireViewById(R.id.proxyModeList))
        assertEquals(listOf(true, false, false), modes.map { it.isSelected })
        modes[2].performClick()
        waitUntil { refreshes == 2 }
        assertEquals("apps", Settings.mode())
        assertTrue(Settings.appFilterEnabled())
        assertFalse(screen.isFinishing)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.proxy_mode_fragment) is AppFilterFragment)
    }

    @Test
    fun modeListIsEmptyWithNoModesFetchedAndSelectsNoneForAnUnknownStoredId() {
        Settings.setMode("unknown")
        assertEquals(0, rows(modeScreen().requireViewById(R.id.proxyModeList)).size)
        startMain()
        val modes = rows(modeScreen().requireViewById(R.id.proxyModeList))
        assertEquals(3, modes.size)
        assertTrue(modes.none { it.isSelected })
    }

    private fun install(packageName: String, label: String) {
        val app = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label }
        shadowOf(Core.app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = app })
    }

    @Test
    fun appListShowsInstalledSupportAppsProxiedFirstAndAClickTogglesOne() {
        install("com.netflix.ninja", "Netflix")
        install("com.google.android.youtube.tv", "YouTube")
        install("com.example.other", "Other") // installed, but not a support app
        Settings.setSupportAppNames("com.google.android.youtube.tv")
        startMain()
        main.requireViewById<View>(R.id.appSwitchButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AppListActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(AppListActivity::class.java, intent).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.appFilterList)
        waitUntil { list.adapter!!.itemCount > 0 }
        val apps = rows(list)
        assertEquals(listOf("YouTube", "Netflix"), apps.map { it.text(R.id.appPackageName) })
        apps.forEach { assertNotNull(it.requireViewById<ImageView>(R.id.appIcon).drawable) }
        fun switches(): List<Boolean> {
            waitUntil { true }
            return apps.map { it.requireViewById<CompoundButton>(R.id.appProxiedCheck).isChecked }
        }
        assertEquals(listOf(true, false), switches())

        apps[1].performClick()
        assertEquals(listOf(true, true), switches())
        assertEquals(setOf("com.google.android.youtube.tv", "com.netflix.ninja"), Settings.supportAppNames().lines().toSet())
        apps[0].performClick()
        assertEquals(listOf(false, true), switches())
        assertEquals("com.netflix.ninja", Settings.supportAppNames())

        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun connectSendsTheStoredModeAndTheProxiedAppIdsAndTheBackendAnswersFromThem() {
        Settings.setMode("apps")
        // A stored package that is no support app has no id, so it is not sent.
        Settings.setSupportAppNames("com.netflix.ninja\ncom.example.unknown")
        startMain()
        ShadowVpnService.setPrepareResult(null) // the VPN consent is held
        main.requireViewById<View>(R.id.homeStatusButton).performClick()
        val config = FileManager.configFile(Settings.sessionKey())
        waitUntil { config.exists() }
        val server = Json.parseToJsonElement(config.readText()).jsonObject["servers"]!!.jsonArray.single().jsonObject
        val auth = server["auth"]!!.jsonObject
        assertEquals("apps", auth["mode"]!!.jsonPrimitive.content)
        assertEquals("com.netflix.ninja", auth["apps"]!!.jsonPrimitive.content)
    }
}
