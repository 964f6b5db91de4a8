/*
 * Shows a proxy mode as a label and an icon inside a layout inflated into this view. Assigning
 * mode updates the label and has Coil load the mode's icon into the image view asynchronously,
 * showing a placeholder meanwhile.
 */
package com.mirorix.malus.tv.home

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import coil.imageLoader
import coil.request.ImageRequest
import com.mirorix.malus.plugin.config.ProxyMode
import com.mirorix.malus.tv.R

class ProxyModeSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_mode_switcher, this)
    }

    var mode: ProxyMode? = null
        set(value) {
            // The comparison uses the mode's equals, so assigning an equal mode skips both the
            // text update and a new image request.
            if (field == value) return

            findViewById<TextView>(R.id.modeLabel)!!.text = value?.name

            val modeIcon = findViewById<ImageView>(R.id.modeIcon)!!
            val iconUrl = value?.icon

            modeIcon.context.imageLoader.enqueue(ImageRequest.Builder(modeIcon.context).data(iconUrl).target(modeIcon).placeholder(R.drawable.ic_mode_switcher_placeholder).build())
            field = value
        }

}
