/*
 * Drives the TV home screen, where one status button connects or disconnects the VPN tunnel
 * through the host activity. The host activity is bound as the delegate in onCreate, and the view
 * observers and the route receiver are set up in onViewCreated, once per view. A connect request
 * first asks for VPN permission, then checks the user's plan: it connects, offers a trial or
 * points to purchase. Shared activity view models drive the status button, an elapsed-time ticker,
 * the campaign button and the visibility of the route switch. Trial requests and route-name
 * refreshes feed back into the same views.
 */
package com.mirorix.malus.tv.home

import app.session.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import campaign.CampaignViewModel
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.config.Route.BindStatus as RouteStatus
import com.mirorix.malus.plugin.misc.LifeAwareBroadcastReceiver
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.applist.AppListActivity
import ui.binding.HomeBinding
import com.mirorix.malus.tv.main.VpnErrorActivity
import com.mirorix.malus.tv.misc.CampaignButton
import com.mirorix.malus.tv.proxyroute.ProxyRouteActivity
import app.config.ConfigManager
import app.Core
import viewbinding.viewBinding
import ui.applyFocusEffect
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.network.ApiResult
import timber.log.Timber
import app.network.observer.TunnelController.TunnelState
import viewmodel.ConnectionViewModel
import viewmodel.UserViewModel

class HomeFragment : Fragment(R.layout.fragment_home) {
    /**
     * The host activity must implement this; onCreate throws otherwise, and every connect or
     * disconnect goes through it.
     */
    interface MainFragmentDelegate {
        fun connect()
        fun disconnect()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the reply to the VPN permission dialog.
         */
        private const val REQUEST_CODE_VPN = 1
    }

    private lateinit var homeDelegate: MainFragmentDelegate

    private val binding by viewBinding(HomeBinding::bind)

    /**
     * Holds the running elapsed-time ticker; startTimer replaces it and any non-connected status
     * cancels it, so at most one ticker updates the subtitle.
     */
    private var timerJob: Job? = null

    /**
     * Scoped to the activity, so these view models and their observed values are shared with the
     * host and other fragments.
     */
    private val userViewModel by activityViewModels<UserViewModel>()

    private val connectionViewModel by activityViewModels<ConnectionViewModel>()

    private val campaignViewModel by activityViewModels<CampaignViewModel>()

    private fun setupViews() {
        // The status button gets a larger focus effect than the other buttons, which use the
        // default.
        binding.homeStatusButton.applyFocusEffect(1.1f)
        binding.appSwitchButton.applyFocusEffect()
        binding.homeCampaignButton.applyFocusEffect()
        binding.switchRouteButton.applyFocusEffect()

        binding.homeStatusButton.setOnClickListener {
            onConnectClick()
        }

        binding.appSwitchButton.setOnClickListener {
            val intent = Intent(requireContext(), AppListActivity::class.java)
            startActivity(intent)
        }

        binding.switchRouteButton.setOnClickListener {
            val intent = Intent(requireContext(), ProxyRouteActivity::class.java)
            startActivity(intent)
        }

        // INVISIBLE rather than GONE keeps the layout space, so other views don't shift when the
        // plan changes.
        userViewModel.user.observe(viewLifecycleOwner) { user ->
            binding.switchRouteGroup.visibility = if (user.currentPlan >= User.PlanId.TURBO) View.VISIBLE else View.INVISIBLE
        }

        connectionViewModel.status.observe(viewLifecycleOwner) { state ->
            binding.homeStatusButton.status = state
            when (state) {
                TunnelState.CONNECTED -> {
                    // Only CONNECTED starts the timer; other states stop the ticker and leave the
                    // subtitle as it was.
                    startTimer(connectionViewModel.connectedAt)
                }
                else -> {
                    timerJob?.cancel()
                }
            }
        }

        // A null campaign, or one without a button, reaches updateCampaignButton as null and hides
        // the campaign button.
        campaignViewModel.campaign.observe(viewLifecycleOwner) { campaign ->
            updateCampaignButton(campaign?.campaignButton)
        }

        // Filled once per view here; later changes arrive through the refresh_route broadcast.
        updateRouteName()
    }

    private fun showTrialDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.trial_dialog_title)
            .setMessage(R.string.trial_dialog_message)
            .setPositiveButton(R.string.trial_dialog_confirm) { _, _ ->
                startTrial()
            }
            .setNegativeButton(R.string.trial_dialog_cancel, null)
            .show()
    }

    /**
     * Reuses the trial dialog's title and message and only changes the positive action, which
     * sends a local switch_profile broadcast for another component to handle.
     */
    private fun showPurchaseDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.trial_dialog_title)
            .setMessage(R.string.trial_dialog_message)
            .setPositiveButton(R.string.trial_dialog_purchase) { _, _ ->
                context?.let { ctx ->
                    LocalBroadcastManager.getInstance(ctx.applicationContext).sendBroadcast(Intent().apply {
                        action = "switch_profile"
                    })
                }
            }
            .setNegativeButton(R.string.trial_dialog_cancel, null)
            .show()
    }

    /**
     * Hides the campaign button and shows a spinner while the request runs, so the trial can't be
     * requested twice at once.
     */
    private fun startTrial() {
        binding.homeCampaignButton.visibility = View.INVISIBLE
        binding.homeTrialProgressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            when (val result = AccountManager.getInstance().fetchPromotion("TURBO")) {
                is ApiResult.Success -> {
                    // Only code 0 counts as success; any other code is treated as a rejection,
                    // even within a Success result.
                    if (result.value.code == 0) {
                        context?.let { ctx ->
                            Toast.makeText(ctx, R.string.promote_trial_succeed, Toast.LENGTH_SHORT).show()
                        }
                        // Uses the application context so the user refresh is broadcast even if
                        // the fragment has lost its context by the time the request returns.
                        LocalBroadcastManager.getInstance(Core.app.applicationContext).sendBroadcast(Intent().apply {
                            action = "user_refresh"
                        })
                        binding.homeCampaignButton.visibility = View.INVISIBLE
                    } else {
                        // With a null error there is no toast, but the campaign button still
                        // reappears so the user can retry.
                        result.value.error?.let {
                            Timber.d(it)
                            Toast.makeText(requireActivity(), it.toString(), Toast.LENGTH_SHORT).show()
                        }
                        binding.homeCampaignButton.visibility = View.VISIBLE
                    }
                }
                is ApiResult.Failure -> {
                    binding.homeCampaignButton.visibility = View.VISIBLE
                    Timber.d(result.error)
                    context?.let { ctx ->
                        Toast.makeText(ctx, R.string.promote_trial_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Runs after every branch, so the spinner never stays visible once a result arrives.
            binding.homeTrialProgressBar.visibility = View.INVISIBLE
        }
    }

    private fun updateRouteName() {
        // A missing config or route both fall back to the default route label.
        val route = ConfigManager.instance.config?.route
        route?.let {
            binding.currentRouteLabel.text = it.name
        } ?: kotlin.run {
            binding.currentRouteLabel.setText(R.string.media_default_route)
        }
    }

    private fun registerRefreshReceiver() {
        // The receiver follows this fragment's view lifecycle, so it is registered and released
        // without an explicit unregister, once per view.
        val receiver = LifeAwareBroadcastReceiver(requireContext(), arrayOf("refresh_route")) { action ->
            if (action == "refresh_route") {
                updateRouteName()
            }
        }
        viewLifecycleOwner.lifecycle.addObserver(receiver)
    }

    private fun onConnectClick() {
        // Only CONNECTED leads to disconnect; any other tunnel state takes the connect path.
        if (connectionViewModel.status.value == TunnelState.CONNECTED) {
            homeDelegate.disconnect()
        } else {
            // prepare returns null when VPN permission is already granted, which goes straight to
            // the plan check; otherwise the permission intent is shown and the flow continues in
            // onActivityResult.
            VpnService.prepare(requireContext())?.also {
                try {
                    startActivityForResult(it, REQUEST_CODE_VPN)
                } catch (e: Exception) {
                    if (e is ClassNotFoundException || e is ActivityNotFoundException) {
                        startVpnErrorActivity()
                    }

                    // Logged for every exception here, including those that don't open the error
                    // screen.
                    Core.analytics.logEvent("unsupported_device", bundleOf())
                }
            } ?: kotlin.run {
                handleRouteStatus()
            }
        }
    }

    private fun handleRouteStatus() {
        // resolveRouteStatus yields only OK, TRIAL_TURBO or UPGRADE_TURBO, so the else branch only
        // logs.
        when (resolveRouteStatus()) {
            RouteStatus.OK -> {
                homeDelegate.connect()
            }

            RouteStatus.TRIAL_TURBO -> {
                showTrialDialog()
            }

            RouteStatus.UPGRADE_TURBO -> {
                showPurchaseDialog()
            }

            else -> {
                Timber.i("Unsupported status")
            }
        }
    }

    private fun startVpnErrorActivity() {
        val intent = Intent(requireContext(), VpnErrorActivity::class.java)
        startActivity(intent)
    }

    private fun startTimer(connectedAt: Long) {
        // reset the timer string
        val elapsed = (System.currentTimeMillis() - connectedAt) / 1000
        binding.homeStatusButton.setSubTitle(String.format(
            "%02d:%02d:%02d",
            (elapsed / 60 / 60).toInt(),
            (elapsed % 3600 / 60).toInt(),
            (elapsed % 60).toInt(),
        ))

        // Cancels the previous ticker before starting a new one, so a repeated CONNECTED doesn't
        // leave two loops writing the subtitle.
        timerJob?.takeIf { it.isActive }?.cancel()
        // Ticks run only while the fragment is resumed and suspend otherwise; the subtitle set
        // just above covers the moment before the first tick.
        timerJob = lifecycleScope.launchWhenResumed {
            // Polling every 500 ms keeps the display at most half a second behind a real second
            // boundary.
            delay(500)
            // Ends only when the job is cancelled or the lifecycle scope is destroyed.
            while (true) {
                val seconds = (System.currentTimeMillis() - connectedAt) / 1000
                binding.homeStatusButton.setSubTitle(String.format(
                    "%02d:%02d:%02d",
                    (seconds / 60 / 60).toInt(),
                    (seconds % 3600 / 60).toInt(),
                    (seconds % 60).toInt(),
                ))
                delay(500)
            }
        }
    }

    private fun updateCampaignButton(campaignButton: CampaignButton?) {
        // Reads the plan from AccountManager directly, not from userViewModel, so it reflects
        // whatever user is current when the campaign changes.
        val isPremium = AccountManager.getInstance().requireUser().currentPlan >= User.PlanId.TURBO
        // The campaign button and the app switch button share a spot: when one is shown, the other
        // is hidden.
        if (campaignButton == null) {
            binding.homeCampaignButton.visibility = View.INVISIBLE
            binding.appSwitchButton.visibility = View.VISIBLE
        } else if (campaignButton.type == "trial") {
            // Premium users never see the trial campaign; they get the app switch button instead.
            binding.homeCampaignButton.visibility = if (isPremium) View.INVISIBLE else View.VISIBLE
            binding.appSwitchButton.visibility = if (isPremium) View.VISIBLE else View.INVISIBLE
            binding.homeCampaignButton.text = campaignButton.text
            binding.homeCampaignButton.setOnClickListener { startTrial() }
        } else if (campaignButton.type == "url") {
            binding.homeCampaignButton.visibility = if (isPremium) View.INVISIBLE else View.VISIBLE
            binding.appSwitchButton.visibility = if (isPremium) View.VISIBLE else View.INVISIBLE
            binding.homeCampaignButton.text = campaignButton.text
            binding.homeCampaignButton.setOnClickListener {
                context?.let { ctx ->
                    LocalBroadcastManager.getInstance(ctx.applicationContext).sendBroadcast(Intent().apply {
                        action = "switch_profile"
                    })
                }
            }
        }
    }

    private fun resolveRouteStatus(): RouteStatus {
        val user = AccountManager.getInstance().requireUser()
        // Plans compare by order, so any plan at or above TURBO connects without a prompt; a trial
        // is offered only to lower plans with a trial still available.
        return if (user.currentPlan >= User.PlanId.TURBO) {
            RouteStatus.OK
        } else if (user.isTrialAvailable) {
            RouteStatus.TRIAL_TURBO
        } else {
            RouteStatus.UPGRADE_TURBO
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Any result other than RESULT_OK, such as the user denying permission, is ignored and
            // the tunnel stays down.
            REQUEST_CODE_VPN -> when (resultCode) {
                Activity.RESULT_OK -> {
                    handleRouteStatus()
                }
                else -> {
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast at creation if the host activity doesn't implement the delegate, rather than
        // crashing later on a button click.
        homeDelegate = activity as? MainFragmentDelegate ?: throw IllegalStateException("Activity should implement MainFragmentDelegate")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both run on every view creation, and both tie themselves to viewLifecycleOwner so
        // nothing outlives the view.
        setupViews()
        registerRefreshReceiver()
    }
}
