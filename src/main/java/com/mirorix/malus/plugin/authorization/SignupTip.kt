/*
 * Serializable holder for a single signup tip text string.
 */
package com.mirorix.malus.plugin.authorization

import kotlinx.serialization.Serializable

@Serializable
data class SignupTip(
    val signupTips: String,
)
