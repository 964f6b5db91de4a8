/*
 * Shows the signed-in user's profile card and up to four purchase plans, and runs the purchase
 * flow started from a plan. On view creation it builds a PurchaseController, fills the card from
 * AccountManager, then fetches plans asynchronously and binds them once both the plan list and the
 * default currency are known. Clicking a plan view asks the controller to start a payment and show
 * its confirm step, with this fragment as the callback. A confirmed payment is sent back to the
 * server, and success is broadcast as "user_refresh". Every request treats code 0 with non-null
 * data as success; other results are logged and, in most cases, shown as a toast.
 */
package com.mirorix.malus.tv.profile

import app.session.AccountManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mirorix.malus.plugin.payment.PurchasePlan
import com.mirorix.malus.tv.R
import app.Core
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import logging.Logger
import app.network.ApiResult
import app.payment.PaymentCallback
import app.payment.PurchaseController
import ui.applyFocusEffect
import viewbinding.viewBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProfileFragment : Fragment(R.layout.fragment_profile), PaymentCallback {
    /**
     * Bound through ProfileFragmentBinder, which maps the fragment's root view to a
     * ProfileBinding.
     */
    private val binding by viewBinding(ProfileFragmentBinder.INSTANCE)
    /**
     * Created with each view, since a page shown again has a new child fragment manager, and given
     * this fragment as its PaymentCallback, so confirm and fail results come back here.
     */
    private lateinit var presenter: PurchaseController
    /**
     * This list and defaultCurrency are only set by a successful plan fetch, and they stay on the
     * fragment when its view is recreated.
     */
    private var purchasePlans: List<PurchasePlan> = listOf()
    private var defaultCurrency: String = ""

    /**
     * The presenter is assigned first because fetchPurchasePlans calls it right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = PurchaseController(this)
        showProfile()
        fetchPurchasePlans()
    }

    /**
     * Gives all four plan views the focus effect whether or not a plan is later bound to them,
     * then fills the card from the current user.
     */
    private fun showProfile() {
        binding.firstProduction.applyFocusEffect()
        binding.secondProduction.applyFocusEffect()
        binding.thirdProduction.applyFocusEffect()
        binding.forthProduction.applyFocusEffect()

        val user = AccountManager.getInstance().requireUser()
        val isMember = user.isPlanActive
        binding.profileCardEmailText.text = user.email
        // Members see the template filled with the expiry date. planExpiredAt is read as epoch
        // milliseconds by Date(long), so a value that falls on the 5th of March 2030 is shown as
        // "2030.03.05". Everyone else sees the free-user text.
        binding.profileCardExpiredTitle.text = if (isMember) {
            val string =
                SimpleDateFormat(
                    "yyyy.MM.dd",
                    Locale.getDefault()
                ).format(Date(user.planExpiredAt))
            getString(R.string.profile_expired_template, string.toString())
        } else getString(R.string.profile_free_user)
        // Plans kept from an earlier view are bound at once here; on a first view this returns
        // early because nothing has been fetched yet.
        bindPlanViews()
    }

    /**
     * Runs in the fragment's lifecycleScope, so the request is cancelled when the fragment is
     * destroyed.
     */
    private fun fetchPurchasePlans() {
        lifecycleScope.launch {
            val resp = presenter.fetchPaymentPlan()
            when {
                resp is ApiResult.Success && resp.value.code == 0 -> {
                    val data = resp.value.data
                    // Without data the views are left unbound, and the only trace is the log line.
                    if (data != null) {
                        purchasePlans = data.plans
                        defaultCurrency = data.defaultCurrency
                        bindPlanViews()
                    } else {
                        Logger.log("API: fetchPaymentPlan succeeded with data being nil")
                    }
                }
                // A non-zero code is logged and toasted only when the response carries an error;
                // with no error it is ignored silently.
                resp is ApiResult.Success -> {
                    resp.value.error?.let {
                        Logger.logException(it)
                        context?.let { c ->
                            Toast.makeText(
                                c,
                                it.toString(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // A transport failure is only logged, so the plan views stay unbound and the user
                // gets no message.
                resp is ApiResult.Failure -> resp.error.let { Logger.logException(it) }
            }
        }
    }

    private fun bindPlanViews() {
        // Both values are needed because the price shown for each plan is looked up by the
        // currency.
        if (purchasePlans.isEmpty() || defaultCurrency == "") return
        // Plans pair with views by index; a view without a plan is left as it is. Plans past the
        // fourth are not shown.
        arrayOf(
            binding.firstProduction,
            binding.secondProduction,
            binding.thirdProduction,
            binding.forthProduction
        ).forEachIndexed { index, view ->
            val plan = purchasePlans.getOrNull(index) ?: return@forEachIndexed
            view.bindPlan(plan, defaultCurrency)
            // Each click starts a new startPayment request.
            view.setOnClickListener { fetchPaymentDetail(plan) }
        }
    }

    /**
     * Requests payment details for the chosen plan and hands the data, and its confirmInfo, to the
     * presenter's confirm step with this fragment as callback. The result then arrives in
     * onPaymentConfirmed or onPaymentFailed.
     */
    private fun fetchPaymentDetail(plan: PurchasePlan) {
        lifecycleScope.launch {
            val resp = presenter.startPayment(plan)
            when {
                resp is ApiResult.Success && resp.value.code == 0 -> {
                    val respData = resp.value.data
                    if (respData != null) {
                        presenter.showPaymentConfirm(
                            respData,
                            respData.confirmInfo,
                            this@ProfileFragment
                        )
                    } else {
                        Logger.log("API: fetchPaymentDetail succeeded with data being nil")
                    }
                }
                resp is ApiResult.Success -> {
                    resp.value.error?.let {
                        Logger.logException(it)
                        context?.let { c ->
                            Toast.makeText(c, it.toString(), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
                // Unlike a failed plan fetch, a transport failure here also shows a fixed tip.
                resp is ApiResult.Failure -> {
                    Logger.logException(resp.error)
                    context?.let {
                        Toast.makeText(
                            it,
                            R.string.purchase_fetch_detail_failed_tip,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Reached only through onPaymentConfirmed. It sends the confirm payload to the server and
     * reports the outcome.
     */
    private fun confirmPurchase(confirmInfo: JsonObject) {
        lifecycleScope.launch {
            val resp = presenter.confirmPayment(confirmInfo)
            when {
                resp is ApiResult.Success && resp.value.code == 0 -> {
                    if (resp.value.data != null) {
                        // Tell the rest of the app to reload the user
                        val broadcaster =
                            LocalBroadcastManager.getInstance(
                                Core.app.applicationContext
                            )
                        // Receivers must register for this same action string to reload the user
                        // after a purchase.
                        val intent = Intent().apply { action = "user_refresh" }
                        // The app context is used, so the broadcast still goes out when this
                        // fragment is no longer attached.
                        broadcaster.sendBroadcast(intent)
                        // The toast is skipped when the fragment has lost its context, but the
                        // broadcast has already been sent.
                        context?.let {
                            Toast.makeText(
                                it,
                                R.string.purchase_succeed,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Logger.log("API: confirmPurchase succeeded with data being nil")
                    }
                }
                resp is ApiResult.Success -> {
                    resp.value.error?.let {
                        Logger.logException(it)
                        context?.let { c ->
                            Toast.makeText(c, it.toString(), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
                resp is ApiResult.Failure -> {
                    Logger.logException(resp.error)
                    context?.let {
                        Toast.makeText(
                            it,
                            R.string.purchase_confirm_failed_tip,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Called by the presenter with the payload that confirmPurchase forwards unchanged.
     */
    override fun onPaymentConfirmed(confirmInfo: JsonObject) {
        confirmPurchase(confirmInfo)
    }

    /**
     * Only tells the user. No state is reset and nothing is logged.
     */
    override fun onPaymentFailed() {
        context?.let {
            Toast.makeText(
                it, R.string.purchase_failed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
