/*
 * Serializable route set: a route list under the "servers" key, plus one private route.
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteConfig(
    @SerialName("servers")
    val routes: List<Route>,
    private val route: Route,
)
