/*
 * The TV main screen, where moving focus onto one of three side buttons tells the activity-wide
 * navigation view model to go to a page. A single observer of the current page then puts the
 * matching child fragment into the container. The page fragments are kept in a map and reused. A
 * "switch_profile" broadcast only moves focus to the profile button, and that button's focus
 * listener does the navigation. The version label is filled in when the view is created and again
 * each time the tunnel reports CONNECTED.
 */
package com.mirorix.malus.tv.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.commit
import com.mirorix.malus.plugin.misc.LifeAwareBroadcastReceiver
import com.mirorix.malus.tv.R
import ui.binding.MainBinding
import com.mirorix.malus.tv.home.HomeFragment
import com.mirorix.malus.tv.profile.ProfileFragment
import com.mirorix.malus.tv.settings.SettingFragment
import viewmodel.ConnectionViewModel
import ui.onFocusChanged
import navigation.NavigationViewModel
import navigation.Page
import app.network.observer.TunnelController
import viewbinding.viewBinding

class MainFragment : Fragment(R.layout.fragment_main) {
    private val binding by viewBinding(MainBinding::bind)

    /**
     * These are activity-scoped, so other fragments of the same activity that use
     * activityViewModels share these instances and their state.
     */
    private val connectionViewModel by activityViewModels<ConnectionViewModel>()
    private val navigationViewModel by activityViewModels<NavigationViewModel>()

    // Page fragments are created once and reused on every page switch
    private val pages: Map<Page, Fragment> = mapOf(
        Page.HOME to HomeFragment(),
        Page.PROFILE to ProfileFragment(),
        Page.SETTING to SettingFragment()
    )

    private fun registerSwitchReceiver() {
        val actions = arrayOf("switch_profile")
        // This requests focus instead of navigating directly, so the profile button's focus
        // listener from setupButtons calls navigateTo(Page.PROFILE).
        val onReceive = { action: String? ->
            if (action == "switch_profile") {
                binding.mainProfileButton.requestFocus()
            }
        }
        // This receiver listens only for the actions in the array.
        val receiver = LifeAwareBroadcastReceiver(requireContext(), actions, onReceive)
        lifecycle.addObserver(receiver)
    }

    private fun showVersionName() {
        val context = requireContext()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        binding.mainVersionLabel.text = packageInfo.versionName
    }

    private fun setupButtons() {
        showVersionName()

        // Moving focus onto a button navigates right away, with no click needed.
        binding.mainProxyButton.onFocusChanged(null) { focused ->
            if (focused) navigationViewModel.navigateTo(Page.HOME)
        }
        binding.mainProfileButton.onFocusChanged(null) { focused ->
            if (focused) navigationViewModel.navigateTo(Page.PROFILE)
        }
        binding.mainSettingButton.onFocusChanged(null) { focused ->
            if (focused) navigationViewModel.navigateTo(Page.SETTING)
        }

        // Show version name on connected
        connectionViewModel.status.observe(viewLifecycleOwner) { state ->
            when (state) {
                TunnelController.TunnelState.CONNECTED -> showVersionName()
                else -> {}
            }
        }

        // Navigation goes only through this observer. The focus listeners just set the page.
        navigationViewModel.currentPage.observe(viewLifecycleOwner) { page ->
            page ?: return@observe

            // A page missing from the map throws an IllegalStateException. A null page was already
            // skipped by the line above.
            val fragment: Fragment = pages[page] ?: error("Bad page type")
            childFragmentManager.commit {
                // replace takes out whatever fragment is in mainContainer, so only one page shows
                // at a time. The same instance comes back when its page is selected again.
                replace(R.id.mainContainer, fragment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupButtons runs first so the profile button already has its focus listener before any
        // switch_profile broadcast can arrive.
        setupButtons()
        registerSwitchReceiver()
    }
}
