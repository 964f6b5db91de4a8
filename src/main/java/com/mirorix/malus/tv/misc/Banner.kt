/*
 * Serializable banner data, where the JSON keys img and btn map to image and buttonText.
 */
package com.mirorix.malus.tv.misc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    val type: String,
    @SerialName("img")
    val image: String? = null,
    @SerialName("btn")
    val buttonText: String? = null,
    val content: String? = null,
    val link: String,
)
