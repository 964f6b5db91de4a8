package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

/**
 * The proxy servers the core connects through, stored as its config file.
 */
@Serializable
data class ProxyConfig(
    val servers: List<ProxyServer> = emptyList(),
)
