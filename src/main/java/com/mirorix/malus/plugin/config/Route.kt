/*
 * Serializable route with a name, title and bind status; bindStatus defaults to OK when omitted.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.Serializable

@Serializable
data class Route(
    val name: String,
    val title: String,
    val bindStatus: BindStatus = BindStatus.OK
) {

    enum class BindStatus {
        OK,
        TRIAL_TURBO,
        TRIAL_GAME,
        UPGRADE_TURBO,
        UPGRADE_GAME
    }

}
