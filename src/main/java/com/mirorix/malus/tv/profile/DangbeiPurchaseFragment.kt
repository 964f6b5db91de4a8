/*
 * Runs one payment through DangBeiPayActivity and reports the outcome to a PaymentCallback.
 * startPayment stores the confirm info and callback, copies the info.dangbei fields into intent
 * extras and starts the activity for a result. onActivityResult then reads the returned extras and
 * either reports failure or builds the confirmation JSON. startPayment must run while the fragment
 * is attached, since it calls requireContext.
 */
package com.mirorix.malus.tv.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dangbei.dangbeipaysdknew.DangBeiPayActivity
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.payment.PaymentCallback

class DangbeiPurchaseFragment : Fragment() {

    companion object {
        /**
         * Matches the result in onActivityResult to the request made in startPayment.
         */
        private const val REQUEST_CODE = 99
    }

    private var confirmInfo: String = ""

    private var callback: PaymentCallback? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK, carry another request code or have no data go to super and
        // never reach the callback.
        if (Activity.RESULT_OK == resultCode &&
            REQUEST_CODE == requestCode &&
            data != null) {
            // getInt gives 0 for a missing key, so back is null only when there are no extras; any
            // value but 1 is a failure.
            val back = data.extras?.getInt("back")
            val orderId = data.extras?.getString("Out_trade_no")
            if (back == null || back != 1) {
                callback?.onPaymentFailed()
            } else {
                val paidType = "dangbei".uppercase(Locale.getDefault())
                // For example, order id "A1" gives {"paidType": the upper-cased word,
                // "confirmInfo": the stored string, "dangbei": {"orderId": "A1"}}; a missing id
                // becomes JSON null.
                val payType = buildJsonObject {
                    put("orderId", orderId)
                }
                callback?.onPaymentConfirmed(
                    json = buildJsonObject {
                        put("paidType", paidType)
                        put("confirmInfo", confirmInfo)
                        put("dangbei", payType)
                    }
                )
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with confirmInfo and callback, across configuration changes while
        // the pay activity is in front.
        retainInstance = true
    }

    fun startPayment(
        info: PaymentInfo,
        confirmInfo: String,
        delegate: PaymentCallback
    ) {
        this.confirmInfo = confirmInfo
        this.callback = delegate

        val dbPaymentInfo = info.dangbei

        val intent = Intent(requireContext(), DangBeiPayActivity::class.java)

        intent.putExtra("order", dbPaymentInfo.order)
        intent.putExtra("PID", dbPaymentInfo.id)
        intent.putExtra("Pname", dbPaymentInfo.name)
        intent.putExtra("Pdesc", dbPaymentInfo.desc)
        // The pay activity gets the contract flag as the string "1" or "0", not as a boolean.
        intent.putExtra("isContract", if (dbPaymentInfo.isContract) {
                "1"
            } else {
                "0"
            }
        )
        intent.putExtra("Pprice", dbPaymentInfo.price)
        intent.putExtra("Pchannel", dbPaymentInfo.channel)
        intent.putExtra("appidkey", dbPaymentInfo.appIdKey)
        intent.putExtra("usernick", dbPaymentInfo.userNick)
        intent.putExtra("dbkey", dbPaymentInfo.dbKey)

        startActivityForResult(intent, REQUEST_CODE)
    }
}
