package com.mirorix.malus.tv

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import app.session.AccountManager
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.tv.guide.GuideActivity
import com.mirorix.malus.tv.guide.TermDialogFragment
import com.mirorix.malus.tv.main.MainActivity
import com.mirorix.malus.tv.misc.MalusApp
import app.Core
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import settings.Settings

/** Issue 4 (and issue 2's start): signing in on the TV with a code, and where a start of the app leads. */
class SignInTest : AppTest() {
    private val email = "viewer@example.com"

    private fun startApp(): GuideActivity {
        addVpnConsentScreen(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    }

    private fun GuideActivity.code() = requireViewById<TextView>(R.id.guideCodeLabel).text.toString()

    private fun GuideActivity.qr() = qrText(requireViewById(R.id.guideQrcodeImage))

    /** Waits until the screen shows a code and the QR the backend drew for it. */
    private fun GuideActivity.shownCode(): String {
        waitUntil { qr() == "https://${backend.address}/login?code=${code()}" }
        return code()
    }

    private fun GuideActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className

    private fun GuideActivity.terms() = supportFragmentManager.findFragmentByTag("TermDialogFragment") as TermDialogFragment?

    /** Lets a request without a visible answer (a pending poll) come back. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1000
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Moves the clock on in small steps, so the 3 s polls run however late their answers come. */
    private fun pollUntil(done: () -> Boolean) = waitUntil(20_000) { advance(100); done() }

    @Test
    fun startSignedOutShowsTheGuideWithCodeAndTheBackendsQr() {
        val activity = startApp()
        assertTrue(activity.application is MalusApp)
        val code = activity.shownCode()
        assertTrue(code, code.matches(Regex("\\d{4}")))
        assertTrue(code in backend.pendingCodes())
        listOf(R.id.guideTitleLabel, R.id.guideTip1, R.id.guideTip2).forEach {
            val tip = activity.requireViewById<TextView>(it)
            assertTrue(tip.isShown && tip.text.isNotEmpty())
        }
    }

    @Test
    fun approvedCodeIsPickedUpByThe3sPollAndSignsIn() {
        val activity = startApp()
        val code = activity.shownCode()
        advance(3000)
        settle()
        assertEquals(0, ShadowToast.shownToastCount())
        backend.approve(code, email)
        pollUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, activity.opened())
        assertEquals(email, Core.json.decodeFromString(User.serializer(), Settings.loadUserJson()).email)
        assertEquals(email, AccountManager.getInstance().requireUser().email)

        val again = startApp()
        assertEquals(MainActivity::class.java.name, again.opened())
        assertTrue(again.isFinishing)
    }

    @Test
    fun unknownCodeBringsANewCodeAndQrWithAToast() {
        val activity = startApp()
        val old = activity.shownCode()
        backend.start(port = backend.port) // the backend forgets every code it issued
        advance(3000)
        waitUntil { activity.code() != old && activity.qr() == "https://${backend.address}/login?code=${activity.code()}" }
        assertEquals(activity.getString(R.string.guide_refresh_code), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.code() in backend.pendingCodes())
    }

    @Test
    fun failedPollsKeepPolling() {
        val activity = startApp()
        val code = activity.shownCode()
        cutOffBackend()
        repeat(2) {
            ShadowLog.clear()
            pollUntil { ShadowLog.getLogs().any { it.type == Log.ERROR && "ConnectException" in it.msg } }
        }
        useBackend()
        backend.approve(code, email)
        pollUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, activity.opened())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun termsCancelClosesTheScreenAndConfirmIsKept() {
        val declined = startApp()
        declined.terms()!!.requireView().requireViewById<View>(R.id.termCancelButton).performClick()
        assertTrue(declined.isFinishing)

        val accepted = startApp()
        val terms = accepted.terms()!!
        assertTrue(terms.requireDialog().isShowing)
        terms.requireView().requireViewById<View>(R.id.termConfirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(terms.isAdded)
        assertFalse(accepted.isFinishing)
        assertFalse(Settings.isTermsEnabled())
        assertNull(startApp().terms())
    }

    @Test
    fun deviceWithoutVpnConsentScreenGetsTheErrorLayout() {
        ShadowVpnService.setPrepareResult(Intent().setPackage("com.android.vpndialogs")) // a package not installed
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.guide_error_fragment))
        assertNull(activity.findViewById<View>(R.id.guide_fragment))
    }
}
