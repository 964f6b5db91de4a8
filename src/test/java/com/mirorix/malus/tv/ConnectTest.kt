package com.mirorix.malus.tv

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.Core
import app.config.ConfigManager
import app.core.FileManager
import app.network.observer.TunnelController.TunnelState
import app.session.AccountManager
import com.mirorix.malus.core.VpnRequestActivity
import com.mirorix.malus.core.net.TunnelService
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import com.mirorix.malus.tv.home.ConnectStateView
import com.mirorix.malus.tv.home.HomeFragment
import com.mirorix.malus.tv.main.MainActivity
import com.mirorix.malus.tv.main.VpnErrorActivity
import com.mirorix.malus.tv.main.VpnErrorFragment
import com.mirorix.malus.tv.profile.ProfileFragment
import com.mirorix.malus.tv.settings.SettingFragment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import settings.Settings
import viewmodel.ConnectionViewModel
import viewmodel.UserViewModel

/** Issue 5: the main screen, and connecting and disconnecting the VPN. */
@Config(shadows = [ConnectTest.ShadowTunBuilder::class])
class ConnectTest : AppTest() {
    /**
     * The host's part of VpnService.Builder, which Robolectric cannot carry: the interface settings are
     * taken as given and establish() gives one end of a pipe as the tun interface (none while [tun] is off).
     */
    @Implements(VpnService.Builder::class)
    class ShadowTunBuilder {
        @RealObject
        lateinit var real: VpnService.Builder

        @Implementation
        fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

        @Implementation
        fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

        @Implementation
        fun addDnsServer(address: String): VpnService.Builder = real

        @Implementation
        fun addDisallowedApplication(packageName: String): VpnService.Builder = real

        @Implementation
        fun establish(): ParcelFileDescriptor? = if (tun) ParcelFileDescriptor.createPipe()[0] else null

        companion object {
            var tun = true
        }
    }

    private lateinit var main: MainActivity
    private val status get() = main.findViewById<ConnectStateView>(R.id.homeStatusButton)!!
    private fun label(id: Int) = main.findViewById<TextView>(id)!!
    private val coreLog get() = FileManager.logFile()

    @Before
    fun installCoreWithConsent() {
        ShadowTunBuilder.tun = true
        ShadowVpnService.setPrepareResult(null)
        val lib = Core.app.applicationInfo.run {
            nativeLibraryDir ?: Files.createTempDirectory("lib").toString().also { nativeLibraryDir = it }
        }
        File("stubs/core/libwormhole.so").copyTo(File(lib, "libwormhole.so"), true).setExecutable(true)
    }

    private fun openHome() {
        main = openMain()
        waitUntil { main.findViewById<View>(R.id.homeStatusButton) != null }
    }

    /** The service starts the app asked for, as the system hands them over. */
    private fun serviceStarts() = generateSequence { shadowOf(Core.app).nextStartedService }
        .filter { it.component?.className == TunnelService::class.java.name }

    private fun await(done: () -> Boolean) = waitUntil {
        serviceStarts().forEach { tunnel.onStartCommand(it, 0, 1) }
        done()
    }

    private fun connect() {
        status.performClick()
        assertEquals(TunnelState.CONNECTING, status.status)
        await { status.status == TunnelState.CONNECTED }
    }

    /** The core stand-in processes this test's app launched. */
    private fun cores() = ProcessHandle.current().children()
        .filter { it.info().commandLine().orElse("").contains(Core.app.applicationInfo.nativeLibraryDir) }

    @After
    fun endCores() = cores().forEach { it.destroy() }

    /** The tunnel stopped, its service with it, and the screen offers to connect again. */
    private fun assertStopped() {
        await { status.status == TunnelState.STOPPED }
        assertEquals(TunnelState.STOPPED, tunnel.controller.state)
        assertTrue(shadowOf(tunnel).isStoppedBySelf)
        assertEquals(View.VISIBLE, label(R.id.stateToggleLabel).visibility)
        assertTrue(label(R.id.stateToggleLabel).text.contains(main.getString(R.string.state_idle_title)))
        assertEquals(View.INVISIBLE, label(R.id.stateTitleLabel).visibility)
    }

    @Test
    fun mainScreenAppliesRemoteConfigAndSwitchesPagesOnFocus() {
        val user = signIn("main-screen@example.com")
        // The app's copy of the user is behind the server's.
        AccountManager.getInstance().setUser(user.copy(email = "old@example.com"))
        openHome()
        val campaign = label(R.id.homeCampaignButton)
        waitUntil { campaign.visibility == View.VISIBLE }
        assertEquals("Try TURBO free for 3 days", campaign.text.toString())
        assertEquals(user, AccountManager.getInstance().requireUser())
        assertEquals(user, ViewModelProvider(main)[UserViewModel::class.java].user.value)
        val packages = listOf("com.google.android.youtube.tv", "com.netflix.ninja", "com.disney.disneyplus", "com.amazon.amazonvideo.livingroom")
        assertEquals(packages, ConfigInfoDatabase.instance.supportApps.map { it.packageName })
        assertEquals(packages, Settings.supportAppNames().lines())
        assertEquals("tv", Settings.accountId())
        assertEquals("tv", ConfigManager.getInstance().config?.id)
        assertEquals("5.0.1", label(R.id.mainVersionLabel).text.toString())

        fun page(button: Int): Fragment? {
            main.findViewById<View>(button)!!.requestFocus()
            shadowOf(Looper.getMainLooper()).idle()
            return main.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
                .childFragmentManager.findFragmentById(R.id.mainContainer)
        }
        assertTrue(page(R.id.mainProfileButton) is ProfileFragment)
        assertTrue(page(R.id.mainSettingButton) is SettingFragment)
        assertTrue(page(R.id.mainProxyButton) is HomeFragment)
    }

    @Test
    fun connectLaunchesCoreWithSavedConfigAndShowsRunningTimer() {
        signIn("connect@example.com", planDays = 30)
        openHome()
        connect()
        assertEquals(TunnelState.CONNECTED, tunnel.controller.state)
        assertNotNull(shadowOf(tunnel).lastForegroundNotification)
        assertTrue(Settings.expiresAt() > System.currentTimeMillis())
        val config = FileManager.configFile("tv")
        waitUntil { coreLog.exists() && coreLog.readText().contains(" bytes") }
        val log = coreLog.readText()
        assertTrue(log, log.contains("started") && log.contains("-rule ${config.absolutePath} "))
        // The proxy config was issued together with the ad info's token; the core got that token.
        val token = Regex("-token (\\w+)").find(log)!!.groupValues[1]
        assertTrue(config.readText().contains("\"$token\""))

        assertEquals(main.getString(R.string.state_connected_title), label(R.id.stateTitleLabel).text.toString())
        val timer = label(R.id.stateSubtitleLabel)
        val first = timer.text.toString()
        assertTrue(first, first.matches(Regex("00:00:0[01]")))
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(first, timer.text.toString())
        assertTrue(timer.text.matches(Regex("00:00:0\\d")))
    }

    @Test
    fun pressingAgainStopsTunnelCoreAndService() {
        signIn("connect@example.com", planDays = 30)
        openHome()
        connect()
        assertEquals(1, cores().count())
        val seen = mutableListOf<TunnelState>()
        ViewModelProvider(main)[ConnectionViewModel::class.java].status.observeForever { seen += it }
        status.performClick()
        assertStopped()
        assertEquals(listOf(TunnelState.CONNECTED, TunnelState.STOPPING, TunnelState.STOPPED), seen)
        await { cores().count() == 0L }
        assertTrue(shadowOf(tunnel).isForegroundStopped)
        // The connected time stops with the tunnel.
        val timer = label(R.id.stateSubtitleLabel).text.toString()
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(timer, label(R.id.stateSubtitleLabel).text.toString())
    }

    @Test
    fun unreachableOrRefusedTunnelConfigLeavesScreenIdle() {
        // The app's copy of the user still shows a plan that the server no longer grants.
        val user = signIn("no-plan@example.com")
        AccountManager.getInstance().setUser(user.copy(planId = User.PlanId.TURBO, planExpiredAt = System.currentTimeMillis() + 3_600_000))
        cutOffBackend()
        openHome()
        status.performClick()
        assertStopped()

        useBackend()
        status.performClick()
        assertStopped()
        assertEquals("no active plan", ShadowToast.getTextOfLatestToast())
        assertTrue(!coreLog.exists())
    }

    @Test
    fun tunnelStopsByItselfAtExpiry() {
        signIn("connect@example.com", planDays = 30)
        openHome()
        connect()
        // A session stopped by hand leaves no expiry wait behind to stop the next one.
        val half = Duration.ofMillis((Settings.expiresAt() - System.currentTimeMillis()) / 2)
        shadowOf(Looper.getMainLooper()).idleFor(half)
        status.performClick()
        assertStopped()
        connect()
        shadowOf(Looper.getMainLooper()).idleFor(half.plusMinutes(1))
        assertEquals(TunnelState.CONNECTED, status.status)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.expiresAt() - System.currentTimeMillis() + 1000))
        assertStopped()
        await { cores().count() == 0L }
    }

    @Test
    fun coreExitStopsTunnel() {
        signIn("connect@example.com", planDays = 30)
        openHome()
        connect()
        cores().forEach { it.destroy() }
        assertStopped()
    }

    @Test
    fun withoutTunInterfaceFromHostTunnelStops() {
        ShadowTunBuilder.tun = false
        signIn("connect@example.com", planDays = 30)
        openHome()
        status.performClick()
        assertStopped()
        await { cores().count() == 0L }
    }

    @Test
    fun withoutConsentScreenVpnErrorOpensAndItsButtonClosesIt() {
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        shadowOf(Core.app).checkActivities(true)
        signIn("connect@example.com", planDays = 30)
        openHome()
        status.performClick()
        val intent = shadowOf(Core.app).nextStartedActivity
        assertEquals(VpnErrorActivity::class.java.name, intent.component?.className)
        val error = Robolectric.buildActivity(VpnErrorActivity::class.java, intent).setup().get()
        val fragment = error.supportFragmentManager.findFragmentById(R.id.vpn_error_fragment) as VpnErrorFragment
        assertEquals(error.getString(R.string.toggle_error_description), fragment.message.toString())
        error.findViewById<View>(R.id.button)!!.performClick()
        assertTrue(error.isFinishing)
    }

    @Test
    fun vpnRequestAsksConsentAndStartsServiceWhenGranted() {
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        val request = Robolectric.buildActivity(VpnRequestActivity::class.java).setup().get()
        val asked = shadowOf(request).nextStartedActivityForResult
        assertEquals(consent.component, asked.intent.component)
        shadowOf(request).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(TunnelService.ACTION_CONNECT), serviceStarts().map { it.action }.toList())
        assertTrue(request.isFinishing)
    }
}
