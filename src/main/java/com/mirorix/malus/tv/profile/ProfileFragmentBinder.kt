package com.mirorix.malus.tv.profile

import android.view.View
import databinding.FragmentProfileBinding

/**
 * Stateless bind function shared through INSTANCE; binds an already inflated fragment view.
 */
class ProfileFragmentBinder private constructor() :
    Function1<View, FragmentProfileBinding> {
    override fun invoke(p1: View): FragmentProfileBinding = FragmentProfileBinding.bind(p1)

    companion object {
        val INSTANCE = ProfileFragmentBinder()
    }
}
