package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

/**
 * A proxy mode offered by the remote config; a mode that needs the app filter proxies only the
 * chosen apps.
 */
@Serializable
data class ProxyMode(
    val id: String,
    val name: String,
    val icon: String = "",
    val needsAppFilter: Boolean = false,
)
