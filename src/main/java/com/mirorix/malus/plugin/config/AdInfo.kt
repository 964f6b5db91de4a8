package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

/**
 * Where the route server listens, and the token it expects.
 */
@Serializable
data class AdInfo(
    val host: String,
    val port: Int,
    val token: String,
)
