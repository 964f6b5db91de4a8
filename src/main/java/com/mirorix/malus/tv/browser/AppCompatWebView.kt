/*
 * Supplies a WebView that the generated overloaded constructors let layouts inflate, building on a
 * separate configuration context only on Lollipop releases and passing the caller's context
 * straight through on every other level.
 */
package com.mirorix.malus.tv.browser

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class AppCompatWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(
    // API 21 and 22 get a context with a fresh default configuration
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
        context.createConfigurationContext(Configuration())
    } else {
        context
    },
    attrs,
    defStyleAttr
)
