/*
 * A card view that inflates item_purchase_plan into itself and shows one plan's title and prices.
 * bindPlan picks the price entry for the given currency code and writes the original price struck
 * through. It then writes the final price with its leading symbol resized. Each call overwrites
 * the text and re-applies the strike flag, so a view can be bound more than once.
 */
package com.mirorix.malus.tv.profile

import android.content.Context
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.mirorix.malus.plugin.payment.PurchasePlan
import com.mirorix.malus.tv.R
import viewbinding.viewBinding

class PurchasePlanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Attaching the inflated layout to this view makes its children the views the binding reads.
     */
    init {
        LayoutInflater.from(context).inflate(
            R.layout.item_purchase_plan,
            this, true
        )
    }

    private val binding by viewBinding(PurchasePlanViewBinder.INSTANCE)

    fun bindPlan(purchasePlan: PurchasePlan, defaultCurrency: String) {
        binding.titleText.text = purchasePlan.title
        // Prices are keyed by currency code, and the same code picks the symbol below.
        val price = purchasePlan.prices[defaultCurrency]
        // "CNY" gives "¥", and any other code, for example "USD" or "EUR", gives "$".
        val currencySymbol = when (defaultCurrency) {
            "CNY" -> "¥"
            else -> "$"
        }
        // toInt drops any fraction, so 29.9 is shown as "¥29".
        val originalPrice = "$currencySymbol${price?.originalPrice?.toInt()}"
        binding.originalPriceText.apply {
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            text = originalPrice
        }
        val finalPrice = "$currencySymbol${price?.price?.toInt()}"
        binding.priceText.text =
            SpannableStringBuilder(finalPrice).apply {
                // Only index 0, the currency symbol, is set to 16sp, converted to pixels with this
                // device's display metrics.
                setSpan(
                    AbsoluteSizeSpan(
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 16f,
                            context.resources.displayMetrics
                        ).toInt()
                    ), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
    }
}
