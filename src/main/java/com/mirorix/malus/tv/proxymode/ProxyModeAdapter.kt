package com.mirorix.malus.tv.proxymode

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mirorix.malus.plugin.config.ProxyMode
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.home.ProxyModeSwitch

/**
 * Lists proxy modes, each row a [ProxyModeSwitch] (icon and name); the row at [selectedIndex] is
 * marked selected (-1 marks none). A click reports the row's position.
 */
class ProxyModeAdapter(
    private var selectedIndex: Int,
    private val items: List<ProxyMode>
) : RecyclerView.Adapter<ProxyModeAdapter.ModeViewHolder>() {

    private var onItemClick: ((Int) -> Unit)? = null

    inner class ModeViewHolder(private val switch: ProxyModeSwitch) : RecyclerView.ViewHolder(switch) {
        init {
            itemView.isFocusable = true
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val previous = selectedIndex
                    selectedIndex = position
                    if (previous in items.indices) notifyItemChanged(previous)
                    notifyItemChanged(position)
                    onItemClick?.invoke(position)
                }
            }
        }

        fun bind(mode: ProxyMode, selected: Boolean) {
            switch.mode = mode
            itemView.isSelected = selected
        }
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val view = ProxyModeSwitch(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundResource(R.drawable.bg_focusable)
        }
        return ModeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
        holder.bind(items[position], position == selectedIndex)
    }

    override fun getItemCount(): Int = items.size
}
