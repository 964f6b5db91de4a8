package ui

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager

/**
 * Shows a drawable behind the activity's window through leanback's [BackgroundManager]. Create it
 * in onCreate and call [release] in onDestroy.
 */
class BackgroundHelper(private val activity: Activity) {
    private val backgroundManager = BackgroundManager.getInstance(activity).apply {
        if (!isAttached) attach(activity.window)
    }

    fun setBackground(@DrawableRes res: Int) {
        backgroundManager.drawable = ContextCompat.getDrawable(activity, res)
    }

    fun release() {
        backgroundManager.release()
    }
}
