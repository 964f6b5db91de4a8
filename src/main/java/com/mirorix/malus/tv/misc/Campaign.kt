/*
 * A serializable campaign with tips under "tips" and an optional button under "btn".
 */
package com.mirorix.malus.tv.misc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
    @SerialName("tips")
    val tips: List<String>,

    @SerialName("btn")
    val campaignButton: CampaignButton? = null
)
