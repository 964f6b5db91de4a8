package app.core

import kotlinx.serialization.Serializable

/**
 * The traffic counters the native core writes to its stat socket, one JSON object a line.
 */
@Serializable
data class CoreStats(
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
)
