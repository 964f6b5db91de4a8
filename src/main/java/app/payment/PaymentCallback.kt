package app.payment

import kotlinx.serialization.json.JsonObject

/** Told how a payment the user went through ended. */
interface PaymentCallback {
    fun onPaymentConfirmed(json: JsonObject)

    fun onPaymentFailed()
}
