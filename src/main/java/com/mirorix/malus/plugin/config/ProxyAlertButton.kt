/*
 * Serializable button whose title maps to the key btn; its link may be null.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxyAlertButton(
    val type: String,
    @SerialName("btn")
    val title: String,
    val link: String?,
)
