package com.mirorix.malus.plugin.payment

import kotlinx.serialization.Serializable

/**
 * A plan's price in one currency, with the price before the discount.
 */
@Serializable
data class PurchasePrice(
    val price: Double,
    val originalPrice: Double,
)
