package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

/**
 * What the tunnel needs for one session; timestamp is when the session ends, epoch milliseconds.
 */
@Serializable
data class TunnelConfig(
    val timestamp: Long,
    val adInfo: AdInfo,
    val proxyConfig: ProxyConfig,
)
