/*
 * Models a serialized remote configuration whose campaign payload has the caller's type T; fields
 * with defaults may be omitted, modes, user and geoip have no defaults, and several properties use
 * different serialized keys set by SerialName.
 */
package com.mirorix.malus.plugin.config

import com.mirorix.malus.plugin.authorization.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig<out T>(
    @SerialName("hasNotification")
    val unreadNotification: Int = 0,
    val modes: List<ProxyMode>,
    val campaign: T? = null,
    val user: User?,
    @SerialName("errModals")
    val errorModals: List<ProxyAlert>? = null,
    @SerialName("appRules")
    val supportApps: List<SupportApp>? = null,
    val geoip: GeoipInfo,
    @SerialName("route")
    val userRoute: Route ?= null,

    @SerialName("mobileADStatus")
    val displayInterstitialAD: Boolean = false
)
