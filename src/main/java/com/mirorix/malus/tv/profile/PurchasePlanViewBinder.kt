package com.mirorix.malus.tv.profile

import android.view.View
import ui.binding.ItemPurchasePlanBinding

/**
 * Stateless bind function shared through INSTANCE; binds an inflated plan item view.
 */
class PurchasePlanViewBinder private constructor() :
    Function1<View, ItemPurchasePlanBinding> {
    override fun invoke(p1: View): ItemPurchasePlanBinding = ItemPurchasePlanBinding.bind(p1)

    companion object {
        val INSTANCE = PurchasePlanViewBinder()
    }
}
