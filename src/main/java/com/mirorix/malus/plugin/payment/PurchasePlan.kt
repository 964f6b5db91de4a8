package com.mirorix.malus.plugin.payment

import com.mirorix.malus.plugin.authorization.User
import kotlinx.serialization.Serializable

/**
 * A plan on sale; prices are keyed by currency code, such as "CNY".
 */
@Serializable
data class PurchasePlan(
    val id: String,
    val title: String,
    val planMode: User.PlanMode,
    val prices: Map<String, PurchasePrice>,
)
