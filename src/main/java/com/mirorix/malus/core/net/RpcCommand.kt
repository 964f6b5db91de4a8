package com.mirorix.malus.core.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * This serializes as {"func": name, "args": {...}}, and args must be a JSON object.
 */
@Serializable
data class RpcCommand(
    @SerialName("func") val function: String,
    @SerialName("args") val arguments: JsonObject
)
