package com.mirorix.malus.plugin.misc

import kotlinx.serialization.Serializable

/**
 * Every answer of the API: code 0 with data on success, any other code with an error.
 */
@Serializable
data class ApiData<T>(
    val code: Int,
    val data: T? = null,
    val error: ApiError? = null,
)
