/*
 * Hosts the TV home screen and keeps ConnectionViewModel in step with the tunnel service, which it
 * binds to through VpnConnection with itself as listener. On creation it binds the service,
 * registers a broadcast receiver for user refresh, logout and route changes, loads remote config
 * into the user and campaign models and the support-app store, and seeds a default game config
 * when no account id is saved. Connect requests from HomeFragment fetch the tunnel config first
 * and start the tunnel only if that fetch saved a proxy config. Logout disconnects, clears every
 * cache and restarts the task at GuideActivity.
 */
package com.mirorix.malus.tv.main

import app.session.AccountManager
import android.content.Intent
import android.os.Bundle
import android.os.DeadObjectException
import android.widget.Toast
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import ui.BackgroundHelper
import campaign.CampaignViewModel
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import com.mirorix.malus.plugin.config.GameInfo
import com.mirorix.malus.plugin.misc.LifeAwareBroadcastReceiver
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.guide.GuideActivity
import com.mirorix.malus.tv.home.HomeFragment
import com.mirorix.malus.tv.misc.Campaign
import app.config.ConfigManager
import config.ConfigStore
import app.config.TunnelConfigManager
import kotlinx.coroutines.launch
import logging.Logger
import app.network.ApiClient
import app.network.ApiResult
import com.mirorix.malus.core.net.TunnelService
import app.core.CoreStats
import settings.Settings
import app.network.observer.TunnelController.TunnelState
import viewmodel.ConnectionViewModel
import viewmodel.UserViewModel
import vpn.VpnConnection

class MainActivity : FragmentActivity(), VpnConnection.Listener, HomeFragment.MainFragmentDelegate {

    private val userModel by viewModels<UserViewModel>()
    private val statusModel by viewModels<ConnectionViewModel>()
    private val campaignModel by viewModels<CampaignViewModel>()
    private lateinit var backgroundHelper: BackgroundHelper
    private lateinit var connection: VpnConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initBackgroundHelper()
        connection = VpnConnection(listenForDeath = true)
        // The activity is passed both as context and as listener, so the service's initial state
        // arrives through onManagerConnected and later changes through onStatusChanged.
        connection.bind(this, this)
        registerRefreshReceiver()
        fetchRemoteConfig()
        initDefaultGameConfig()
    }

    override fun onResume() {
        super.onResume()
        backgroundHelper.setBackground(R.drawable.bg_home)
    }

    override fun onDestroy() {
        backgroundHelper.release()
        connection.removeListener(this)
        super.onDestroy()
    }

    private fun fetchRemoteConfig() {
        lifecycleScope.launch {
            val response = ConfigStore.getInstance().fetch(Campaign.serializer(), version = 2)
            when {
                // Only a success with code 0 applies the data; a success with any other code falls
                // through to the next branch, which only reports an attached error.
                response is ApiResult.Success && response.value.code == 0 -> {
                    response.value.data?.let { remoteConfig ->
                        remoteConfig.user?.let(userModel::setUser)
                        remoteConfig.campaign?.let(campaignModel::setCampaign)
                        remoteConfig.supportApps?.let { supportApps ->
                            ConfigInfoDatabase.getInstance().saveSupportApps(supportApps)
                            // Only seed the stored names when none are saved yet
                            if (Settings.supportAppNames().isEmpty()) {
                                Settings.setSupportAppNames(
                                    supportApps.joinToString("\n") { it.packageName }
                                )
                            }
                        }
                    } ?: run {
                        Logger.warn("API: fetchRemoteConfig succeeded with data being nil")
                    }
                }
                // A non-zero code with a null error is dropped silently, with no log or toast.
                response is ApiResult.Success -> {
                    response.value.error?.let {
                        Logger.error(it)
                        Toast.makeText(this@MainActivity, it.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
                response is ApiResult.Failure -> {
                    Logger.error(response.error)
                }
            }
        }
    }

    private fun initDefaultGameConfig() {
        // The default game config is written only when no account id is stored, so a signed-in
        // account keeps its saved games.
        if (Settings.accountId().isNotEmpty()) return
        ConfigManager.getInstance().saveGames(listOf(TV_GAME_INFO))
        ConfigManager.getInstance().defaultGame = TV_GAME_INFO
        Settings.setDefaultConfigApplied(true)
        Settings.setPlatform("tv")
    }

    /**
     * Returns true only when the response has code 0 and non-null data, after both ad info and
     * proxy config are saved; every other path returns false, and connect then does not start the
     * tunnel.
     */
    private suspend fun fetchAppConfig(): Boolean {
        val response = TunnelConfigManager.instance.fetchTunnelConfig(TV_GAME_INFO)
        when {
            response is ApiResult.Success && response.value.code == 0 -> {
                val remoteConfig = response.value.data
                if (remoteConfig != null) {
                    val timestamp = remoteConfig.timestamp
                    TunnelConfigManager.instance.saveAdInfo(timestamp, remoteConfig.adInfo)
                    val proxyConfig = remoteConfig.proxyConfig
                    val sessionKey = Settings.sessionKey()
                    // The proxy config is stored together with the session key held in Settings at
                    // the time of this call.
                    TunnelConfigManager.instance.saveProxyConfig(proxyConfig, sessionKey)
                    return true
                } else {
                    Logger.warn("API: fetchAppConfig succeeded with data being nil")
                }
            }
            response is ApiResult.Success -> {
                val exception = response.value.error
                if (exception != null) {
                    Logger.error(exception)
                    Toast.makeText(this, exception.toString(), Toast.LENGTH_SHORT).show()
                }
            }
            response is ApiResult.Failure -> {
                response.error.printStackTrace()
                return false
            }
        }
        return false
    }

    // Reacts to app-wide user and route broadcasts while the activity is alive
    private fun registerRefreshReceiver() {
        val actions = arrayOf(
            "user_refresh",
            "user_logout",
            "refresh_route"
        )
        // Any action outside these three, including null, is ignored.
        val receiver = LifeAwareBroadcastReceiver(this, actions) { action: String? ->
            when (action) {
                "user_refresh" -> fetchRemoteConfig()
                "user_logout" -> leaveToGuide()
                "refresh_route" -> refreshRoute()
            }
        }
        // Registering the receiver as a lifecycle observer ties it to this activity's lifecycle
        // events rather than to manual register and unregister calls.
        lifecycle.addObserver(receiver)
    }

    private fun initBackgroundHelper() {
        backgroundHelper = BackgroundHelper(this)
    }

    private fun leaveToGuide() {
        // The tunnel is stopped before the user and config caches are cleared, and the clear-task
        // flags below keep back navigation from returning to this activity.
        if (connection.currentState() == TunnelState.CONNECTED) {
            connection.disconnect()
        }
        AccountManager.getInstance().clearUser()
        TunnelConfigManager.instance.clearCache()
        ConfigStore.getInstance().clear()
        ConfigManager.getInstance().clear()
        val intent = Intent(this, GuideActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun refreshRoute() {
        // This checks the view model's status rather than asking the connection, and it only
        // disconnects; nothing here reconnects afterwards.
        if (statusModel.status.value == TunnelState.CONNECTED) {
            disconnect()
        }
    }

    override fun onManagerConnected(manager: TunnelService) {
        try {
            // manager.state is used as an ordinal index into TunnelState, so a value of 0 maps to
            // the first declared constant. A DeadObjectException from the service falls back to
            // IDLE.
            val state = TunnelState.values()[manager.state]
            statusModel.setStatus(state)
        } catch (ignored: DeadObjectException) {
            statusModel.setStatus(TunnelState.IDLE)
        }
    }

    override fun onStatusChanged(state: TunnelState) {
        if (state == TunnelState.CONNECTED) {
            // connectedAt is stamped before setStatus, so anything reacting to the CONNECTED
            // status already sees the new time.
            statusModel.connectedAt = System.currentTimeMillis()
        }
        statusModel.setStatus(state)
    }

    override fun onStatsUpdated(stats: CoreStats) {

    }

    override fun onDisconnected() {
        // A lost binding is reported through the same path as a normal change to IDLE.
        onStatusChanged(TunnelState.IDLE)
    }

    override fun connect() {
        lifecycleScope.launch {
            // CONNECTING is shown while the config fetch runs. On failure, a connection already
            // STOPPED gets that status restored; any other state is asked to disconnect.
            statusModel.setStatus(TunnelState.CONNECTING)
            val done = fetchAppConfig()
            if (done) {
                connection.connect()
            } else when (connection.currentState()) {
                TunnelState.STOPPED -> {
                    statusModel.setStatus(TunnelState.STOPPED)
                }
                else -> {
                    connection.disconnect()
                }
            }
            // Runs after every attempt, whether the config fetch succeeded or not.
            ApiClient.clearConnections()
        }
    }

    override fun onBindConnection() {
        // The listener is removed before binding again with the same listener.
        connection.removeListener(this)
        connection.bind(this, this)
    }

    override fun disconnect() {
        connection.disconnect()
    }

    companion object {
        /**
         * This single GameInfo serves both as the default game saved for accounts without an id
         * and as the key for fetching the tunnel config.
         */
        private val TV_GAME_INFO = GameInfo("tv", "", "", "", "", "media")
    }
}
