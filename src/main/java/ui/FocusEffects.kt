package ui

import android.view.View

private const val FOCUS_ANIMATION_MILLIS = 150L

/**
 * Sets a focus listener that first forwards to [listener], when given, and then calls [block] with
 * the new focus state.
 */
fun View.onFocusChanged(listener: View.OnFocusChangeListener?, block: (Boolean) -> Unit) {
    setOnFocusChangeListener { view, hasFocus ->
        listener?.onFocusChange(view, hasFocus)
        block(hasFocus)
    }
}

/**
 * Scales the view to [scale] while it has focus and back to its normal size when it loses it. A
 * focus listener set before is kept and still called.
 */
fun View.applyFocusEffect(scale: Float = 1.1f) {
    onFocusChanged(onFocusChangeListener) { focused ->
        val target = if (focused) scale else 1f
        animate().scaleX(target).scaleY(target).setDuration(FOCUS_ANIMATION_MILLIS).start()
    }
}
