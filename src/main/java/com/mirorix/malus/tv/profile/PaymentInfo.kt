/*
 * Serializable payment data: a confirm string plus a DangbeiPaymentInfo block.
 */
package com.mirorix.malus.tv.profile

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfo(
    val confirmInfo: String,
    val dangbei: DangbeiPaymentInfo,
)
