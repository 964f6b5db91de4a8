package com.mirorix.malus.tv.proxymode.applist

import android.graphics.drawable.Drawable

/**
 * An installed app that the service supports, with the label and icon the launcher shows.
 */
class AppInfo(
    val packageName: String,
    private val label: CharSequence,
    private val icon: Drawable
) {
    fun label(): CharSequence = label

    fun icon(): Drawable = icon
}
