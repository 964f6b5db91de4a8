package com.mirorix.malus.tv

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import app.Core
import app.session.AccountManager
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.tv.main.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowToast

/** Issue 7: the Profile page and buying a plan through the payment SDK (its stand-in). */
class PurchaseTest : AppTest() {
    private val planIds = listOf(R.id.firstProduction, R.id.secondProduction, R.id.thirdProduction, R.id.forthProduction)

    /** The main screen with the Profile page on (the side menu follows focus). */
    private fun openProfile(): MainActivity = openMain().also { main ->
        main.requireViewById<View>(R.id.mainProfileButton).requestFocus()
        waitUntil { main.findViewById<View>(R.id.profileCardEmailText) != null }
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun MainActivity.plan(index: Int): View = requireViewById(planIds[index])

    private fun MainActivity.plansShown() = plan(0).text(R.id.titleText).isNotEmpty()

    private fun expiry(user: User) =
        Core.app.getString(R.string.profile_expired_template, SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(user.planExpiredAt)))

    private fun toastShows(id: Int) = ShadowToast.getTextOfLatestToast() == Core.app.getString(id)

    /** Clicks plan [index] and waits for the pay screen the app starts for its result. */
    private fun startPayment(main: MainActivity, index: Int = 0): IntentForResult {
        main.plan(index).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        return shadowOf(main).nextStartedActivityForResult
    }

    /** Runs the pay screen (the SDK stand-in) on the app's intent and hands its answer back to the app. */
    private fun answer(main: MainActivity, started: IntentForResult) {
        val pay = shadowOf(Robolectric.buildActivity(DangBeiPayActivity::class.java, started.intent).create().get())
        shadowOf(main).receiveResult(started.intent, pay.resultCode, pay.resultIntent)
    }

    @Test
    fun profileShowsTheUserAndFourPlans() {
        val user = signIn("profile@example.com", planDays = 30)
        val main = openProfile()
        assertEquals("profile@example.com", main.window.decorView.text(R.id.profileCardEmailText))
        assertEquals(expiry(user), main.window.decorView.text(R.id.profileCardExpiredTitle))
        waitUntil { main.plansShown() }
        assertEquals(
            listOf("TURBO 1 month ¥30 ¥25", "TURBO 12 months ¥360 ¥198", "GAME 1 month ¥60 ¥45", "GAME 12 months ¥720 ¥398"),
            (0..3).map { i -> listOf(R.id.titleText, R.id.originalPriceText, R.id.priceText).joinToString(" ") { main.plan(i).text(it) } },
        )
        val original = main.plan(0).requireViewById<TextView>(R.id.originalPriceText)
        assertTrue(original.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
    }

    @Test
    fun buyingAPlanFailsUnpaidAndExtendsThePlanWhenPaid() {
        signIn("buyer@example.com")
        val main = openProfile()
        val title = main.requireViewById<TextView>(R.id.profileCardExpiredTitle)
        assertEquals(Core.app.getString(R.string.profile_free_user), title.text.toString())
        waitUntil { main.plansShown() }

        val unpaid = startPayment(main)
        assertEquals(DangBeiPayActivity::class.java.name, unpaid.intent.component?.className)
        assertEquals(listOf("turbo_month", "TURBO 1 month", "25", "0"), listOf("PID", "Pname", "Pprice", "isContract").map { unpaid.intent.getStringExtra(it) })
        answer(main, unpaid)
        waitUntil { toastShows(R.string.purchase_failed) }
        assertEquals(Core.app.getString(R.string.profile_free_user), title.text.toString())

        val paid = startPayment(main)
        DangBeiPayActivity.payNext(paid.intent.getStringExtra("order")!!)
        answer(main, paid)
        waitUntil { toastShows(R.string.purchase_succeed) }
        // user_refresh: the main screen fetches the user again; the page shows it when the user comes back to it.
        waitUntil { AccountManager.getInstance().requireUser().isPlanActive }
        main.requireViewById<View>(R.id.mainProxyButton).requestFocus()
        waitUntil { main.findViewById<View>(R.id.homeStatusButton) != null }
        main.requireViewById<View>(R.id.mainProfileButton).requestFocus()
        waitUntil { main.findViewById<TextView>(R.id.profileCardExpiredTitle)?.text.toString() == expiry(AccountManager.getInstance().requireUser()) }
        // The page shown again still sells.
        assertEquals("TURBO 12 months", startPayment(main, 1).intent.getStringExtra("Pname"))
    }

    @Test
    fun refusedPlanFetchShowsTheError() {
        val user = signIn("refused@example.com")
        // A stored user whose session the service no longer knows.
        AccountManager.getInstance().setUser(user.copy(token = "revoked"))
        val main = openProfile()
        waitUntil { ShadowToast.getTextOfLatestToast() == "not signed in" }
        assertFalse(main.plansShown())
    }

    @Test
    fun failedStartAndFailedConfirmShowTheirTips() {
        signIn("unlucky@example.com")
        val main = openProfile()
        waitUntil { main.plansShown() }
        cutOffBackend()
        main.plan(1).performClick()
        waitUntil { toastShows(R.string.purchase_fetch_detail_failed_tip) }
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)

        useBackend()
        val paid = startPayment(main, 1)
        DangBeiPayActivity.payNext(paid.intent.getStringExtra("order")!!)
        cutOffBackend()
        answer(main, paid)
        waitUntil { toastShows(R.string.purchase_confirm_failed_tip) }
        assertFalse(AccountManager.getInstance().requireUser().isPlanActive)
    }
}
