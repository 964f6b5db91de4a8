/*
 * Shows a list of app entries where tapping a row toggles whether that app is proxied. onCreate
 * fetches an activity-scoped AppInfoModel, and onViewCreated attaches the adapter and observes the
 * model's app list. Each emission is sorted with proxied apps first and handed to the adapter.
 * Rows read their check state from the shared model, and a tap writes to it and then refreshes
 * rows with a "switch" payload. Back presses finish the whole activity.
 */
package com.mirorix.malus.tv.proxymode.applist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirorix.malus.tv.R
import ui.binding.AppFilterBinding
import viewbinding.viewBinding

class AppFilterFragment : Fragment(R.layout.fragment_app_filter) {
    private val binding by viewBinding(AppFilterBinding::bind)
    /**
     * Scoped to the activity, so any fragment using the same activity provider sees the same
     * proxied state; assigned in onCreate, before any view or holder exists.
     */
    private lateinit var appInfoModel: AppInfoModel
    private val appAdapter = AppAdapter()
    inner class AppViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        // Assigned in bind; bindPayloads and onClick read it, so a holder must be fully bound
        // before either runs.
        private lateinit var item: AppInfo

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(appInfo: AppInfo) {
            item = appInfo

            itemView.findViewById<ImageView>(R.id.appIcon)!!.setImageDrawable(appInfo.icon())
            itemView.findViewById<TextView>(R.id.appPackageName)!!.text = appInfo.label()
            itemView.findViewById<CompoundButton>(R.id.appProxiedCheck)!!.isChecked = appInfoModel.isProxied(appInfo)
        }

        // Partial rebind: only refreshes the proxied switch state
        fun bindPayloads(payloads: List<String>) {
            // Payload rebinds only touch the check box, so the icon and label are not reloaded on
            // every toggle.
            if (payloads.contains("switch")) {
                itemView.findViewById<CompoundButton>(R.id.appProxiedCheck)!!.isChecked = appInfoModel.isProxied(item)
            }
        }

        override fun onClick(v: View?) {
            appInfoModel.toggleProxied(item)
            // Marks every row, not just the tapped one, with the "switch" payload, so each bound
            // row re-reads its proxied state through bindPayloads.
            appAdapter.notifyItemRangeChanged(0, appAdapter.itemCount, "switch")
        }
    }

    inner class AppAdapter : RecyclerView.Adapter<AppViewHolder>() {
        private val items = mutableListOf<AppInfo>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return AppViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_apps_filter, parent, false)
            )
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onBindViewHolder(
            holder: AppViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            // An empty payload list, as after an insert, falls back to the full bind with icon,
            // label and check state.
            if (payloads.isNotEmpty()) {
                holder.bindPayloads(payloads as List<String>)
            } else {
                onBindViewHolder(holder, position)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun addApps(appInfos: List<AppInfo>) {
            items.addAll(appInfos)
            notifyItemRangeInserted(0, appInfos.size)
        }
    }

    private fun setupAppList() {
        binding.appFilterList.layoutManager = LinearLayoutManager(requireContext())
        binding.appFilterList.adapter = appAdapter

        appInfoModel.apps().observe(
            viewLifecycleOwner,
            Observer {
                // The progress bar is hidden on the first emission. Negating isProxied makes
                // proxied apps compare as false, which sorts before true, so a proxied "Zed" comes
                // ahead of an unproxied "Alpha".
                binding.appFilterProgressBar.visibility = View.GONE
                // Proxied apps first, then ordered by label
                val sortedItems = it.sortedWith(
                    compareBy(
                        { item ->
                            !appInfoModel.isProxied(
                                item
                            )
                        },
                        { item -> item.label().toString() }
                    )
                )
                appAdapter.addApps(sortedItems)
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because binding needs the inflated view and
        // viewLifecycleOwner.
        setupAppList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Using the activity as the owner lets the model outlive this fragment; a detached
        // fragment throws here.
        appInfoModel = ViewModelProvider(activity ?: throw IllegalStateException("Invalid Activity")).get(AppInfoModel::class.java)
        // Tied to this fragment's lifecycle, so back finishes the activity only while the fragment
        // is at least started.
        val callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireActivity().finish()
        }
        callback.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
