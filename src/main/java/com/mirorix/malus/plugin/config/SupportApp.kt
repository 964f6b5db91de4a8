/*
 * Serializable app record; each JSON key matches its field except packageName, which is read from
 * "package".
 */
package com.mirorix.malus.plugin.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportApp(
    @SerialName("id")
    val id: String,
    @SerialName("name")
    val name: String,
    @SerialName("icon")
    val icon: String,
    @SerialName("package")
    val packageName: String,
) {
    interface SupportAppDao {
        fun getAllSupportApps(): List<SupportApp>

        /**
         * Takes the whole list in one call; duplicate handling is left to the implementation.
         */
        fun insertAll(supportApps: List<SupportApp>)
    }
}
