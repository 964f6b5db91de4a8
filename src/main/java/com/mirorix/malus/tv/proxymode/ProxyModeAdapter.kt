package com.mirorix.malus.tv.proxymode

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.mirorix.malus.plugin.config.ProxyMode
import com.mirorix.malus.tv.R

/**
 * Lists proxy modes with icon and name; the row at [selectedIndex] is marked selected (-1 marks
 * none). A click reports the row's position.
 */
class ProxyModeAdapter(
    private var selectedIndex: Int,
    private val items: List<ProxyMode>
) : RecyclerView.Adapter<ProxyModeAdapter.ModeViewHolder>() {

    private var onItemClick: ((Int) -> Unit)? = null

    inner class ModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val modeIcon: ImageView = ViewCompat.requireViewById(itemView, R.id.modeIcon)
        private val modeLabel: TextView = ViewCompat.requireViewById(itemView, R.id.modeLabel)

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
            modeLabel.text = mode.name
            modeIcon.load(mode.icon) {
                placeholder(R.drawable.ic_mode_switcher_placeholder)
            }
            itemView.isSelected = selected
        }
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_mode_switcher, parent, false)
        return ModeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
        holder.bind(items[position], position == selectedIndex)
    }

    override fun getItemCount(): Int = items.size
}
