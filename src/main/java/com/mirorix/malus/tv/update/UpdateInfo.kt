package com.mirorix.malus.tv.update

import kotlinx.serialization.Serializable

/**
 * A newer app version offered by the server: its version name, release notes and the APK's url.
 */
@Serializable
data class UpdateInfo(
    val version: String,
    val intro: String,
    val url: String
)
