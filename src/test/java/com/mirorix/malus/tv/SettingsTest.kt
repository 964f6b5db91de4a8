package com.mirorix.malus.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.Core
import app.core.FileManager
import app.network.observer.TunnelController.TunnelState
import app.session.AccountManager
import com.mirorix.malus.core.net.TunnelService
import com.mirorix.malus.tv.browser.BrowserActivity
import com.mirorix.malus.tv.guide.GuideActivity
import com.mirorix.malus.tv.main.MainActivity
import com.mirorix.malus.tv.misc.BootReceiver
import com.mirorix.malus.tv.misc.ProgressDialog
import com.mirorix.malus.tv.notice.NoticeActivity
import com.mirorix.malus.tv.update.UpdateActivity
import config.ConfigStore
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipInputStream
import jsbridge.JsBridge
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import settings.Settings

class SettingsTest : AppTest() {
    private lateinit var main: MainActivity

    /** The main screen of a user with a plan, on its settings page once the remote config is in. */
    private fun openSettings() {
        if (!::main.isInitialized) {
            signIn(planDays = 30)
            main = openMain()
        }
        main.requireViewById<View>(R.id.mainSettingButton).requestFocus()
        waitUntil { ConfigStore.getInstance().proxyModes != null }
    }

    private fun click(activity: Activity, id: Int) = activity.requireViewById<View>(id).performClick()

    private fun text(activity: Activity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun nextScreen(from: Activity = main): Intent {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    private inline fun <reified A : Activity> open(intent: Intent): A = Robolectric.buildActivity(A::class.java, intent).setup().get()

    private fun pressBack(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Waits with the clock running a frame at a time, so that layout passes (and images sized by them) happen. */
    private fun waitFrames(done: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun autoStartSwitchStoresItTogglesTheBootReceiverAndBootStartsTheTunnel() {
        Settings.setAutoStartEnabled(true)
        openSettings()
        val switch = main.requireViewById<SwitchCompat>(R.id.settingAutoStartButton)
        val receiver = ComponentName(Core.app, BootReceiver::class.java)
        val services = shadowOf(Core.app)
        fun boot(): Intent? {
            services.clearStartedServices()
            Core.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            waitUntil { true }
            return services.nextStartedService
        }
        ShadowVpnService.setPrepareResult(null) // the VPN consent is held
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(Settings.autoStartEnabled())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Core.app.packageManager.getComponentEnabledSetting(receiver))
        assertNull(boot())

        switch.performClick()
        assertTrue(Settings.autoStartEnabled())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Core.app.packageManager.getComponentEnabledSetting(receiver))
        val start = boot()!!
        assertEquals(TunnelService::class.java.name, start.component!!.className)
        assertEquals(TunnelService.ACTION_CONNECT, start.action)

        ShadowVpnService.setPrepareResult(Intent()) // consent withdrawn: nothing starts at boot

        assertNull(boot())
    }

    @Test
    fun updateOffersANewerVersionAndHandsTheDownloadToTheInstaller() {
        backend.start(updateVersion = "5.1.0")
        try {
            useBackend()
            openSettings()
            click(main, R.id.settingUpgradeButton)
            val update = open<UpdateActivity>(nextScreen())
            assertEquals("5.1.0", text(update, R.id.updateVersionLabel))
            assertEquals("Malus 5.1.0", text(update, R.id.updateIntroLabel))
            click(update, R.id.updateButton)
            val install = nextScreen(update)
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // (Left open: closing a provider's stream needs java.io opened to Robolectric.)
            val apk = update.contentResolver.openInputStream(install.data!!)!!.readBytes().decodeToString()
            assertEquals("Malus 5.1.0 update (stand-in)\n", apk)

            // A download the server answers with an error status is shown as failed, not installed.
            val info = bundleOf("version" to "5.1.0", "intro" to "", "url" to "https://${backend.address}/files/gone.apk")
            val missing = open<UpdateActivity>(Intent(main, UpdateActivity::class.java).putExtra("update_info", info))
            click(missing, R.id.updateButton)
            waitUntil { toast() != null }
            assertTrue(toast()!!.contains("404"))
            assertNull(shadowOf(missing).peekNextStartedActivity())
        } finally {
            backend.start()
        }
    }

    @Test
    fun updateWithAnOlderVersionOrAFailedCheckShowsTheLatestVersionTip() {
        openSettings()
        click(main, R.id.settingUpgradeButton)
        waitUntil { toast() != null }
        assertEquals(main.getString(R.string.latest_version_tip), toast())
        ShadowToast.reset()
        cutOffBackend()
        click(main, R.id.settingUpgradeButton)
        waitUntil { toast() != null }
        assertEquals(main.getString(R.string.latest_version_tip), toast())
        assertNull(shadowOf(main).peekNextStartedActivity())

        // A version with a suffix is compared by its numbers.
        ShadowToast.reset()
        backend.start(updateVersion = "5.0.1-rc1")
        try {
            useBackend()
            click(main, R.id.settingUpgradeButton)
            waitUntil { toast() != null }
            assertEquals(main.getString(R.string.latest_version_tip), toast())
            assertNull(shadowOf(main).peekNextStartedActivity())
        } finally {
            backend.start()
        }
    }

    @Test
    fun diagnosisPageGetsInfoWithTokenOnlyOnItsOriginAndBackWalksItsHistory() {
        openSettings()
        Settings.setMode("global")
        click(main, R.id.settingDiagnosisButton)
        val browser = open<BrowserActivity>(nextScreen())
        val web = shadowOf(browser.requireViewById<WebView>(R.id.browserWebView))
        val start = web.lastLoadedUrl
        assertEquals("https://service.example/app/check", start)
        val page = web.getJavascriptInterface("MalusApp") as JsBridge
        fun info(): JsonObject {
            page.getInfo("onInfo")
            waitUntil { true }
            val script = web.lastEvaluatedJavascript
            assertTrue(script, script.startsWith("onInfo(") && script.endsWith(")"))
            return Json.parseToJsonElement(script.removePrefix("onInfo(").removeSuffix(")")).jsonObject["data"]!!.jsonObject
        }
        fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content
        // The page walks from the start page to another site.
        web.pushEntryToHistory(start)
        web.pushEntryToHistory("https://elsewhere.example/app/check")
        val elsewhere = info()
        assertEquals(setOf("mode", "device", "version"), elsewhere.keys)
        assertEquals("global", elsewhere.text("mode"))
        assertEquals(Build.MODEL, elsewhere.text("device"))
        assertEquals("5.0.1", elsewhere.text("version"))

        page.parseAdInfo(1, "{}", "ad-token", "onAds")
        waitUntil { web.lastEvaluatedJavascript.startsWith("onAds(") }
        assertEquals("onAds({\"data\":[]})", web.lastEvaluatedJavascript)

        pressBack(browser)
        assertFalse(browser.isFinishing)
        assertEquals(1, web.goBackInvocations)
        val home = info()
        assertEquals(AccountManager.getInstance().requireUser().token, home.text("token"))
        assertEquals(Settings.uuid(), home.text("uuid"))
        pressBack(browser)
        assertTrue(browser.isFinishing)
    }

    @Test
    fun privacyNoticeShowsTitleTipsUrlAndQrAndBackClosesIt() {
        openSettings()
        click(main, R.id.settingPrivacyButton)
        val notice = open<NoticeActivity>(nextScreen())
        assertEquals(notice.getString(R.string.setting_privacy_policy_title), text(notice, R.id.noticeTitleLabel))
        assertEquals(notice.getString(R.string.purchase_tip_1), text(notice, R.id.noticeTipLabel))
        assertEquals(notice.getString(R.string.setting_privacy_policy_url), text(notice, R.id.noticeUrlLabel))
        assertEquals(notice.getString(R.string.purchase_tip_2), text(notice, R.id.noticeTip2Label))
        waitFrames { notice.requireViewById<ImageView>(R.id.noticeQrcodeImage).drawable != null }
        click(notice, R.id.noticeBackButton)
        assertTrue(notice.isFinishing)
    }

    /** Clicks feedback; returns the progress dialog's title while it showed (null if it never did). */
    private fun sendFeedback(done: () -> Boolean): String? {
        var dialogTitle: String? = null
        val manager = main.supportFragmentManager.fragments.single().childFragmentManager
        manager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: android.os.Bundle?) {
                if (f is ProgressDialog) dialogTitle = v.requireViewById<TextView>(R.id.dialogProgressTitle).text.toString()
            }
        }, false)
        click(main, R.id.settingFeedbackButton)
        waitFrames { done() && manager.findFragmentByTag("ProgressDialog") == null }
        return dialogTitle
    }

    private fun writeLogs() {
        FileManager.logDir().mkdirs()
        FileManager.fileFor("app.log").writeText("app log\n")
        FileManager.logFile().writeText("core log\n")
    }

    @Test
    fun feedbackPostsTheLogsUnderAProgressDialogThenShowsTheFeedbackQr() {
        openSettings()
        writeLogs()
        val dialogTitle = sendFeedback { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(main.getString(R.string.feedback_processing), dialogTitle)
        val notice = open<NoticeActivity>(nextScreen())
        assertEquals(main.getString(R.string.feedback_title), text(notice, R.id.noticeTitleLabel))
        assertEquals(main.getString(R.string.feedback_tip), text(notice, R.id.noticeTipLabel))
        val image = notice.requireViewById<ImageView>(R.id.noticeQrcodeImage)
        waitFrames { qrText(image) != null }
        val log = Regex("/feedback\\?log=(\\w+)&").find(qrText(image)!!)!!.groupValues[1]
        val files = backend.supportFiles(log)!!
        assertEquals(setOf("feedback.zip", "core.log"), files.keys)
        val zip = ZipInputStream(files.getValue("feedback.zip").inputStream())
        assertEquals(setOf("app.log", "core.log"), generateSequence { zip.nextEntry?.name }.toSet())
        assertEquals("core log\n", files.getValue("core.log").decodeToString())

        // The screen can be recreated while the progress dialog shows.
        val manager = main.supportFragmentManager.fragments.single().childFragmentManager
        click(main, R.id.settingFeedbackButton)
        waitUntil { manager.findFragmentByTag("ProgressDialog") != null }
        main.recreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun feedbackWithNoLogsGoesStraightToTheQrAndAFailureShowsFeedbackFailed() {
        openSettings()
        assertNull(sendFeedback { shadowOf(main).peekNextStartedActivity() != null })
        assertTrue(nextScreen().getBooleanExtra("is_feedback", false))

        writeLogs()
        cutOffBackend()
        assertEquals(main.getString(R.string.feedback_processing), sendFeedback { toast() != null })
        assertEquals(main.getString(R.string.feedback_failed), toast())
        assertNull(shadowOf(main).peekNextStartedActivity())
    }

    @Test
    @Config(shadows = [ConnectTest.ShadowTunBuilder::class])
    fun logoutDisconnectsTheTunnelClearsTheUserAndConfigsAndLeavesToTheGuideAlone() {
        ShadowVpnService.setPrepareResult(null) // the VPN consent is held
        ConnectTest.ShadowTunBuilder.tun = true
        val lib = Files.createTempDirectory("lib").toString().also { Core.app.applicationInfo.nativeLibraryDir = it }
        File("stubs/core/libwormhole.so").copyTo(File(lib, "libwormhole.so")).setExecutable(true)
        signIn(planDays = 30)
        main = openMain()
        fun deliverStarts() = generateSequence { shadowOf(Core.app).nextStartedService }.forEach { tunnel.onStartCommand(it, 0, 1) }
        waitUntil { main.findViewById<View>(R.id.homeStatusButton) != null }
        click(main, R.id.homeStatusButton)
        waitUntil { deliverStarts(); tunnel.controller.state == TunnelState.CONNECTED }
        assertTrue(FileManager.configFile(Settings.configName()).exists())
        Settings.setMode("global")

        openSettings()
        click(main, R.id.settingLogoutButton)
        val guide = nextScreen()
        waitUntil { deliverStarts(); tunnel.controller.state == TunnelState.STOPPED }
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        val newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(newTask, guide.flags and newTask)
        assertTrue(main.isFinishing)
        assertFalse(AccountManager.getInstance().hasUser())
        assertEquals("", Settings.mode())
        assertEquals("", Settings.configName())
        assertEquals(0, FileManager.listFiles()!!.size)
        assertNull(ConfigStore.getInstance().proxyModes)
        assertEquals("", Settings.accountId())
    }
}
