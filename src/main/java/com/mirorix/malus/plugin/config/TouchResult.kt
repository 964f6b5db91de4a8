/*
 * Serializable result pairing a name and lag with one of three reachability statuses.
 */
package com.mirorix.malus.plugin.config

import config.ConfigBase
import kotlinx.serialization.Serializable

@Serializable
data class TouchResult(
    private val name: String,
    private val lag: Int,
    private val status: ReachableStatus,
) : ConfigBase() {
    /**
     * Serialized by constant name, so renaming a constant changes the expected text.
     */
    enum class ReachableStatus {
        BLOCK,
        MAINTAIN,
        OK,
    }
}
