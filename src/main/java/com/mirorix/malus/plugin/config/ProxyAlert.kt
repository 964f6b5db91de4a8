/*
 * Serializable alert with a title, content and two buttons, which are stored under the keys
 * confirm and cancel.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxyAlert(
    val title: String,
    val content: String,
    @SerialName("confirm")
    val confirmButton: ProxyAlertButton,
    @SerialName("cancel")
    val cancelButton: ProxyAlertButton,
)
