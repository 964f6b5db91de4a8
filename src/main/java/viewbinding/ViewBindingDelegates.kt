package viewbinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Binds the fragment's view on first read and drops the binding when the view is destroyed, so a
 * recreated view gets a fresh binding.
 */
fun <T : ViewBinding> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> =
    FragmentViewBindingDelegate(this, bind)

/**
 * Binds the view group itself; its children must be attached before the first read.
 */
fun <T : ViewBinding> ViewGroup.viewBinding(bind: (View) -> T): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE) { bind(this) }

/**
 * Inflates the activity's layout on first read; the caller passes `binding.root` to setContentView.
 */
fun <T : ViewBinding> FragmentActivity.viewBinding(inflate: (LayoutInflater) -> T): Lazy<T> =
    lazy(LazyThreadSafetyMode.NONE) { inflate(layoutInflater) }

private class FragmentViewBindingDelegate<T : ViewBinding>(
    fragment: Fragment,
    private val bind: (View) -> T
) : ReadOnlyProperty<Fragment, T> {
    private var binding: T? = null

    init {
        // The live data outlives a reused fragment's lifecycle, and it turns null once the view
        // is destroyed.
        fragment.viewLifecycleOwnerLiveData.observeForever { owner ->
            if (owner == null) binding = null
        }
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return binding ?: bind(thisRef.requireView()).also { binding = it }
    }
}
