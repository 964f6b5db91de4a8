package com.mirorix.malus.tv.profile

import android.view.View
import ui.binding.ItemPurchasePlanBinding

/**
 * Adapts ItemPurchasePlanBinding.bind to a View-to-binding function, shared as one instance for
 * PurchasePlanView's viewBinding delegate.
 */
class PurchasePlanViewBinder private constructor() :
    Function1<View, ItemPurchasePlanBinding> {
    override fun invoke(view: View): ItemPurchasePlanBinding = ItemPurchasePlanBinding.bind(view)

    companion object {
        val INSTANCE = PurchasePlanViewBinder()
    }
}
