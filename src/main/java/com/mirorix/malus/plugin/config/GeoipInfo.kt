/*
 * Serializable record holding a version number, a URL and a hash string.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

@Serializable
data class GeoipInfo(
    val version: Long,
    val url: String,
    val hash: String,
)
