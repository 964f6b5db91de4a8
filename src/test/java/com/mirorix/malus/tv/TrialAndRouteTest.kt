package com.mirorix.malus.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.Core
import app.config.ConfigManager
import app.network.observer.TunnelController.TunnelState
import app.session.AccountManager
import backend.StubBackend
import com.mirorix.malus.core.net.TunnelService
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.tv.home.ConnectStateView
import com.mirorix.malus.tv.main.MainActivity
import com.mirorix.malus.tv.proxyroute.ProxyRouteActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Issue 6: the trial and purchase prompts and the route choice, from the home screen. */
class TrialAndRouteTest : AppTest() {
    /** The home screen, on a TV where the user already gave the VPN consent (the system's part). */
    private fun openHome(): MainActivity {
        ShadowVpnService.setPrepareResult(null)
        return openMain().also { main -> waitUntil { main.findViewById<View>(R.id.homeStatusButton) != null } }
    }

    private fun MainActivity.campaignButton() = requireViewById<Button>(R.id.homeCampaignButton)

    private fun text(id: Int) = Core.app.getString(id)

    private fun toastShows(text: String) = ShadowToast.getTextOfLatestToast() == text

    private fun pressDialogButton(which: Int): String {
        val button = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which)
        button.performClick()
        return button.text.toString()
    }

    private fun isTurbo() = AccountManager.getInstance().requireUser().currentPlan == User.PlanId.TURBO

    @Test
    fun connectOffersTheTrialThenConnects() {
        signIn("trial-connect@example.com")
        val main = openHome()
        val status = main.requireViewById<ConnectStateView>(R.id.homeStatusButton)
        assertEquals(View.INVISIBLE, main.requireViewById<View>(R.id.switchRouteGroup).visibility)
        status.performClick()
        assertEquals(text(R.string.trial_dialog_confirm), pressDialogButton(DialogInterface.BUTTON_POSITIVE))
        waitUntil { toastShows(text(R.string.promote_trial_succeed)) }
        // user_refresh: the main screen fetches the remote config again, which carries the user with the trial.
        waitUntil { main.requireViewById<View>(R.id.switchRouteGroup).visibility == View.VISIBLE }
        assertTrue(isTurbo())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        status.performClick()
        assertEquals(TunnelState.CONNECTING, status.status)
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
        // The proxy config came, so the app asks the tunnel service to connect.
        waitUntil { generateSequence { shadowOf(Core.app).nextStartedService }.any { it.action == TunnelService.ACTION_CONNECT } }
    }

    @Test
    fun campaignButtonStartsTheTrialAndComesBackAfterAFailedRequest() {
        signIn("trial-campaign@example.com")
        val button = openHome().campaignButton()
        waitUntil { button.visibility == View.VISIBLE }
        assertEquals("Try TURBO free for 3 days", button.text.toString())
        cutOffBackend()
        button.performClick()
        waitUntil { toastShows(text(R.string.promote_trial_failed)) }
        assertEquals(View.VISIBLE, button.visibility)
        useBackend()
        button.performClick()
        waitUntil { toastShows(text(R.string.promote_trial_succeed)) }
        assertEquals(View.INVISIBLE, button.visibility)
        waitUntil { isTurbo() }
    }

    @Test
    fun refusedPromotionShowsTheErrorAndBringsTheButtonBack() {
        signIn("trial-refused@example.com")
        val main = openHome()
        val button = main.campaignButton()
        waitUntil { button.visibility == View.VISIBLE }
        // The trial is taken on the account meanwhile (another TV), so the service refuses this one.
        runBlocking { AccountManager.getInstance().fetchPromotion("TURBO") }
        button.performClick()
        waitUntil { toastShows("the trial was already used") }
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.INVISIBLE, main.requireViewById<View>(R.id.homeTrialProgressBar).visibility)
    }

    @Test
    fun usedTrialGetsThePurchaseDialogWhichOpensTheProfile() {
        val user = signIn("trial-used@example.com")
        // A stored user whose trial ended, on a TV that cannot reach the service.
        AccountManager.getInstance().setUser(user.copy(trialPlanId = User.PlanId.TURBO, trialExpiredAt = System.currentTimeMillis() - 1000))
        cutOffBackend()
        val main = openHome()
        main.requireViewById<View>(R.id.homeStatusButton).performClick()
        assertEquals(text(R.string.trial_dialog_purchase), pressDialogButton(DialogInterface.BUTTON_POSITIVE))
        waitUntil { main.findViewById<View>(R.id.profileCardEmailText) != null }
        assertTrue(main.requireViewById<View>(R.id.mainProfileButton).isFocused)
        assertEquals("trial-used@example.com", main.requireViewById<TextView>(R.id.profileCardEmailText).text.toString())
    }

    private fun openRoutes(main: MainActivity): Pair<ProxyRouteActivity, RecyclerView> {
        main.requireViewById<View>(R.id.switchRouteButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProxyRouteActivity::class.java.name, intent.component?.className)
        val routes = Robolectric.buildActivity(ProxyRouteActivity::class.java, intent).setup().get()
        return routes to routes.requireViewById<RecyclerView>(R.id.proxyRouteList)
    }

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1280, 720)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun View.title() = requireViewById<TextView>(R.id.routeNameLabel).text.toString()

    @Test
    fun routeChoiceStoresTheRouteAndTheHomeLabelShowsIt() {
        signIn("route@example.com", planDays = 30)
        val main = openHome()
        val label = main.requireViewById<TextView>(R.id.currentRouteLabel)
        assertEquals(text(R.string.media_default_route), label.text.toString())
        waitUntil { main.requireViewById<View>(R.id.switchRouteGroup).visibility == View.VISIBLE }
        val (routes, list) = openRoutes(main)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        val rows = list.rows()
        // Only the routes the plan allows (bindStatus OK); the GAME route is left out.
        assertEquals(listOf("Hong Kong", "Japan", "United States"), rows.map { it.title() })
        assertTrue(rows[0].isSelected)
        rows[1].performClick()
        assertTrue(routes.isFinishing)
        assertEquals("jp", ConfigManager.getInstance().currentGame()?.route?.name)
        waitUntil { label.text.toString() == "jp" }

        val (_, again) = openRoutes(main)
        waitUntil { (again.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf(false, true, false), again.rows().map { it.isSelected })
    }

    @Test
    fun unreachableRouteServerLeavesTheListEmpty() {
        signIn("route-down@example.com", planDays = 30)
        val main = openHome()
        waitUntil { main.requireViewById<View>(R.id.switchRouteGroup).visibility == View.VISIBLE }
        // The route server goes down (the stand-in's socket closes); a fresh stand-in serves the tests after.
        StubBackend::class.java.getDeclaredField("routeServer").run {
            isAccessible = true
            get(backend)!!.javaClass.getMethod("close").invoke(get(backend))
        }
        // On a TV an exception nobody catches ends the app.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val (routes, list) = openRoutes(main)
            val end = System.currentTimeMillis() + 2000
            waitUntil { System.currentTimeMillis() > end }
            assertEquals(emptyList<Throwable>(), crashes)
            assertEquals(0, list.adapter?.itemCount)
            assertFalse(routes.isFinishing)
            assertEquals(text(R.string.media_default_route), main.requireViewById<TextView>(R.id.currentRouteLabel).text.toString())
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
            backend.start()
        }
    }
}
