/*
 * Adapts ProfileBinding.bind to a View-to-binding function, shared as one instance for the
 * fragment's viewBinding delegate.
 */
package com.mirorix.malus.tv.profile

import android.view.View
import ui.binding.ProfileBinding

class ProfileFragmentBinder private constructor() :
    Function1<View, ProfileBinding> {
    override fun invoke(view: View): ProfileBinding = ProfileBinding.bind(view)

    companion object {
        val INSTANCE = ProfileFragmentBinder()
    }
}
