/*
 * Holds one proxy endpoint for serialization; every field, including the auth string map, is
 * required.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

@Serializable
data class ProxyServer (
    val name: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val udpRelay: Boolean,
    val auth: Map<String, String>
)
