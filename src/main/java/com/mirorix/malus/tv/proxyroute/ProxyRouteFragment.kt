/*
 * Shows the routes for the fixed MEDIA scene and saves the one the user picks into the selected
 * game. On view creation, setupRouteList first attaches the adapter and observes the
 * activity-scoped view model's route list for that scene, then loadAdInfo fetches data in a
 * coroutine and writes the resulting routes back into the view model under the same scene. Each
 * time the route list is delivered, it keeps only routes whose bind status is OK and puts the
 * highlight on the route whose name matches the current game's route. A click stores the route in
 * the game config, sends a local "refresh_route" broadcast and finishes the host activity.
 */
package com.mirorix.malus.tv.proxyroute

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.mirorix.malus.plugin.config.ProxyScene
import com.mirorix.malus.plugin.config.Route
import com.mirorix.malus.tv.R
import ui.binding.ProxyRouteBinding

import app.network.ApiResult

import logging.Logger

import routelist.ProxyRouteAdapter

import app.config.ConfigManager
import app.config.TunnelConfigManager
import kotlinx.coroutines.launch

import ui.applyFocusEffect

import viewbinding.viewBinding

import viewmodel.ProxyRouteViewModel

class ProxyRouteFragment : Fragment(R.layout.fragment_proxy_route), ProxyRouteAdapter.OnRouteClickListener {

    private val binding: ProxyRouteBinding by viewBinding(ProxyRouteBinding::bind)

    /**
     * The list this fragment observes and the list it updates both use this key, so fetched routes
     * go to the list that is shown.
     */
    private val scene: ProxyScene = ProxyScene.MEDIA

    /**
     * The view model is scoped to the activity, so its route lists outlive this fragment's view.
     */
    private val viewModel: ProxyRouteViewModel by activityViewModels()

    /**
     * The adapter belongs to the fragment instance and is attached again to each new view in
     * setupRouteList.
     */
    private val adapter = ProxyRouteAdapter()

    private fun setupRouteList() {
        with(binding.proxyRouteList) {
            applyFocusEffect(1f)
        }
        viewModel.getRoutes(scene).observe(viewLifecycleOwner) { routes ->
            val config = ConfigManager.getInstance().currentGame() ?: throw IllegalStateException("Game not selected")
            val filteredRoutes = routes.filter {
                it.bindStatus == Route.BindStatus.OK
            }
            // The result is -1 when no filtered route shares the current route's name, and the
            // next line clamps it with max(0, …). For example, with three OK routes and no match,
            // the first row (index 0) is highlighted.
            val positionIndexOf = filteredRoutes.indexOfFirst { config.route?.name == it.name }
            adapter.setRoutes(Math.max(0, positionIndexOf), filteredRoutes, viewModel.getRouteStates())
        }
        binding.proxyRouteList.layoutManager = LinearLayoutManager(requireContext())
        adapter.setOnRouteClickListener(this)
        binding.proxyRouteList.adapter = adapter
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        // If the drawable does not resolve, the decoration keeps its default divider.
        ResourcesCompat.getDrawable(
            resources,
            R.drawable.mode_list_divider, null
        )?.let {
            divider.setDrawable(it)
        }
        binding.proxyRouteList.addItemDecoration(divider)
    }

    private fun loadAdInfo() {
        val manager = TunnelConfigManager.instance
        lifecycleScope.launch {
            when (val result = manager.fetchAdList("tv")) {
                is ApiResult.Success -> {
                    // Only code 0 counts as success. Any other code logs the error object when
                    // there is one and leaves the routes unchanged.
                    if (result.value.code == 0) {
                        val adInfo = result.value.data
                        if (adInfo == null) {
                            Logger.warn("API: fetchAdInfo succeeded with data being nil")
                            return@launch
                        }
                        // Any exception thrown while building the route config is logged and ends
                        // the coroutine, so the displayed list stays as it was.
                        val config = runCatching { manager.fetchRouteConfig(adInfo) }.getOrElse {
                            Logger.error(it)
                            return@launch
                        }
                        // The new routes replace the list for this scene in the shared view model,
                        // which the observer in setupRouteList is watching.
                        viewModel.updateRoutes(scene, config.routes)
                    } else {
                        result.value.error?.let {
                            Logger.error(it)
                        }
                    }
                }
                is ApiResult.Failure -> {
                    Logger.error(result.error)
                }
            }
        }
    }


    override fun onRouteClick(route: Route) {
        val selectedGame = ConfigManager.getInstance().selectedGame("tv")
            ?: throw IllegalStateException("Missing selected game")
        // Passes the game's existing id, mode and updatedAt together with the clicked route, so
        // only the route changes.
        val newConfig = selectedGame.copy(selectedGame.id, route, selectedGame.mode, selectedGame.updatedAt)
        ConfigManager.getInstance().updateGame(newConfig)
        // The broadcast is skipped if the fragment is detached. The config is already saved either
        // way.
        context?.let {
            val broadcaster = LocalBroadcastManager.getInstance(it.applicationContext)
            broadcaster.sendBroadcast(Intent().apply {
                action = "refresh_route"
            })
        }
        // Closes the screen after the save and the broadcast, so receivers see the new route.
        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRouteList()
        loadAdInfo()
    }

}
