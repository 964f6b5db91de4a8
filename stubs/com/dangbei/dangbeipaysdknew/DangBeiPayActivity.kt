// Stand-in for the Dangbei payment SDK's pay screen: answers at once, unpaid unless a test armed a payment with payNext.
package com.dangbei.dangbeipaysdknew

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import timber.log.Timber

/** Reads the order DangbeiPurchaseFragment sends and finishes with RESULT_OK; `back` is 1 only for an armed payment. */
class DangBeiPayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tradeNo = nextTradeNo
        nextTradeNo = null
        Timber.i(
            "pay order %s (%s, %s): %s", intent.getStringExtra("order"), intent.getStringExtra("Pname"),
            intent.getStringExtra("Pprice"), if (tradeNo != null) "paid" else "not paid"
        )
        val result = Intent().putExtra("back", if (tradeNo != null) 1 else 0)
        if (tradeNo != null) result.putExtra("Out_trade_no", tradeNo)
        setResult(RESULT_OK, result)
        finish()
    }

    companion object {
        @Volatile
        private var nextTradeNo: String? = null

        /** Makes the next pay screen (once) answer paid, `back` = 1, with `Out_trade_no` = [outTradeNo]. */
        fun payNext(outTradeNo: String) {
            nextTradeNo = outTradeNo
        }
    }
}
