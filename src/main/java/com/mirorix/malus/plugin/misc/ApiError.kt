package com.mirorix.malus.plugin.misc

import kotlinx.serialization.Serializable

/**
 * The refusal the API sends with a non-zero code; reason 11009 means the login code expired.
 */
@Serializable
class ApiError(
    val reason: Int = 0,
    override val message: String = "",
) : Throwable(message) {
    override fun toString(): String = message
}
