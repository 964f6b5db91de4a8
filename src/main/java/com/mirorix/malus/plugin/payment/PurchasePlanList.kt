package com.mirorix.malus.plugin.payment

import kotlinx.serialization.Serializable

/**
 * The plans on sale and the currency their prices are shown in.
 */
@Serializable
data class PurchasePlanList(
    val plans: List<PurchasePlan>,
    val defaultCurrency: String,
)
