/*
 * A serializable campaign button read from the keys "type", "txt" and "link", where "link" may be
 * omitted.
 */
package com.mirorix.malus.tv.misc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignButton(
    @SerialName("type")
    val type: String,

    @SerialName("txt")
    val text: String,

    @SerialName("link")
    val link: String = ""
)
