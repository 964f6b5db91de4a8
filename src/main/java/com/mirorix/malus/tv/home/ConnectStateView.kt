/*
 * A ConstraintLayout that shows one of three looks (connected, connecting or idle) for a tunnel
 * status. Assigning status calls updateStateViews, which sets the view's activated flag, shows or
 * hides the title, subtitle and toggle labels and fills in their text. The subtitle's text comes
 * only from setSubTitle and persists across status changes.
 */
package com.mirorix.malus.tv.home

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.mirorix.malus.tv.R
import ui.binding.ViewConnectStateBinding
import app.network.observer.TunnelController
import viewbinding.viewBinding

class ConnectStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Runs before any binding access, so the delegate below finds the inflated children.
     */
    init {
        ViewGroup.inflate(context, R.layout.view_connect_state, this)
    }

    private val binding by viewBinding(ViewConnectStateBinding::bind)

    var route: String? = null

    var status: TunnelController.TunnelState? = null
        set(value) {
            // Equal assignments skip the rebuild, so assigning null while still null leaves the
            // layout's initial look untouched.
            if (field == value) return
            field = value
            updateStateViews()
        }

    private val connectedTitle: CharSequence
        get() = resources.getString(R.string.state_connected_title)

    private fun buildConnectingTitle(): CharSequence {
        val text = resources.getString(R.string.state_connecting)
        return SpannableStringBuilder(text).apply {
            // Converts 16sp to pixels; with a scaled density of 2.0 this gives 32.
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                16f,
                context.resources.displayMetrics
            ).toInt()
            // Each span covers the whole text, and the inclusive end means text appended later
            // would take the same style.
            setSpan(AbsoluteSizeSpan(size), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(ForegroundColorSpan(Color.WHITE), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(TypefaceSpan("sans-serif-medium"), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    private fun buildIdleTitle(): CharSequence {
        val subtitle = resources.getString(R.string.state_idle_title)
        // The leading space is replaced by the toggle icon.
        val builder = SpannableStringBuilder(" \n$subtitle")
        val drawable = ContextCompat.getDrawable(
            context,
            R.drawable.ic_toggle
        ) ?: return builder

        // ImageSpan draws nothing sensible without bounds, so the drawable's intrinsic size is
        // applied.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // Covers only index 0, the placeholder space, leaving the subtitle after the newline as
        // plain text.
        builder.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return builder
    }

    private fun updateStateViews() {
        when (status) {
            // STOPPING keeps the connected look until the state actually changes.
            TunnelController.TunnelState.CONNECTED, TunnelController.TunnelState.STOPPING -> {
                // The activated flag lets activated-state drawables and colors in this view's tree
                // follow the connection.
                isActivated = true
                binding.stateTitleLabel.apply {
                    visibility = View.VISIBLE
                    text = connectedTitle
                }
                binding.stateSubtitleLabel.apply {
                    visibility = View.VISIBLE
                }
                binding.stateToggleLabel.apply {
                    visibility = View.INVISIBLE
                }
            }
            TunnelController.TunnelState.CONNECTING -> {
                isActivated = false
                binding.stateTitleLabel.apply {
                    visibility = View.INVISIBLE
                }
                binding.stateSubtitleLabel.apply {
                    visibility = View.INVISIBLE
                }
                binding.stateToggleLabel.apply {
                    visibility = View.VISIBLE
                    text = buildConnectingTitle()
                }
            }
            else -> {
                isActivated = false
                binding.stateTitleLabel.apply {
                    visibility = View.INVISIBLE
                }
                binding.stateSubtitleLabel.apply {
                    visibility = View.INVISIBLE
                }
                binding.stateToggleLabel.apply {
                    visibility = View.VISIBLE
                    text = buildIdleTitle()
                }
            }
        }
    }

    /**
     * The text is kept while hidden and appears whenever the connected look is shown.
     */
    fun setSubTitle(content: String) {
        binding.stateSubtitleLabel.text = content
    }
}
