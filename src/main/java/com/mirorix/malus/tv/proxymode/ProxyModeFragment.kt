/*
 * Lists the configured proxy modes with the current one marked. On a click it stores the choice,
 * broadcasts refresh_mode locally, and then either hands over to the host activity for app
 * filtering or finishes the activity. The host is bound as delegate in onCreate, before
 * onViewCreated builds the list, so a click can reach it.
 */
package com.mirorix.malus.tv.proxymode

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import settings.Settings
import config.ConfigStore
import com.mirorix.malus.tv.R
import ui.applyFocusEffect

class ProxyModeFragment : Fragment(R.layout.fragment_proxy_mode) {

    interface ProxyModeDelegate {
        fun onModeSelected()
    }

    private lateinit var proxyModeDelegate: ProxyModeDelegate

    private fun setupProxyModeList() {
        requireView().findViewById<RecyclerView>(R.id.proxyModeList)!!.applyFocusEffect(1.0f)
        requireView().findViewById<RecyclerView>(R.id.proxyModeList)!!.layoutManager =
            LinearLayoutManager(requireContext())

        // With no configured modes the list stays empty, and neither an adapter nor a divider is
        // attached.
        val items = ConfigStore.getInstance().proxyModes ?: return
        val currentModeId = Settings.mode()
        // This yields -1 when the saved mode id is not among the items.
        val selectedIndex = items.indexOfFirst { it.id == currentModeId }
        val adapter = ProxyModeAdapter(selectedIndex, items)
        adapter.setOnItemClickListener { which ->
            val mode = items[which]
            Settings.setMode(mode.id)
            context?.let {
                val localBroadcastManager = LocalBroadcastManager.getInstance(it.applicationContext)
                // Sent through the application context, so receivers registered with the local
                // manager learn that the mode changed.
                localBroadcastManager.sendBroadcast(Intent("refresh_mode"))
            }

            // App filtering is switched on only for modes that need it; otherwise the screen
            // closes at once.
            if (mode.needsAppFilter) {
                Settings.setAppFilterEnabled(true)
                proxyModeDelegate.onModeSelected()
            } else {
                Settings.setAppFilterEnabled(false)
                requireActivity().finish()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.proxyModeList)!!.adapter = adapter

        val dividerItemDecoration =
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val divider = resources.getDrawable(R.drawable.mode_list_divider, null)
        divider?.let {
            dividerItemDecoration.setDrawable(it)
        }
        requireView().findViewById<RecyclerView>(R.id.proxyModeList)!!
            .addItemDecoration(dividerItemDecoration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast with an error if the host activity does not implement the delegate.
        proxyModeDelegate = activity as? ProxyModeDelegate
            ?: error("Activity should implement ProxyModeFragmentDelegate")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupProxyModeList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
