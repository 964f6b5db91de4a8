/*
 * Holds the order and product fields for one payment, decoded by kotlinx.serialization from the
 * JSON keys named in each SerialName; DangbeiPurchaseFragment copies every field into the pay
 * activity's intent extras.
 */
package com.mirorix.malus.tv.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DangbeiPaymentInfo (
    @SerialName("order")
    val order: String,

    @SerialName("pid")
    val id: String,

    @SerialName("pname")
    val name: String,

    @SerialName("pdesc")
    val desc: String,

    @SerialName("is_contract")
    val isContract: Boolean,

    @SerialName("price")
    val price: String,

    @SerialName("channel")
    val channel: String,

    @SerialName("appidkey")
    val appIdKey: String,

    @SerialName("usernick")
    val userNick: String,

    @SerialName("dbkey")
    val dbKey: String
)
