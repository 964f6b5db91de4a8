package com.mirorix.malus.tv.misc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mirorix.malus.tv.R
import ui.binding.ProgressDialogBinding
import viewbinding.viewBinding

/**
 * Progress dialog that shows `message` as its title. `showOnce` and `dismiss` make sure only one
 * add is in flight at a time. The fragment manager restores it without a message (empty title).
 */
class ProgressDialog(
    private val message: String = ""
) : DialogFragment() {

    /**
     * This is true from the moment `showOnce` commits the add until `dismiss`, and it is what stops
     * a second add.
     */
    private var pending = false

    // region Binding
    private object ProgressDialogBinder : (View) -> ProgressDialogBinding {
        override fun invoke(view: View) = ProgressDialogBinding.bind(view)
    }

    private val binding: ProgressDialogBinding by viewBinding(ProgressDialogBinder)
    // endregion

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.dialogProgressTitle.text = message
    }

    /**
     * Clears `pending` so `showOnce` can add the dialog again. It always takes the state-loss
     * path.
     */
    override fun dismiss() {
        pending = false
        dismissAllowingStateLoss()
    }

    override fun dismissAllowingStateLoss() {
        // only dismiss while the fragment is added
        if (isAdded) {
            super.dismissAllowingStateLoss()
        }
    }

    fun showOnce(manager: FragmentManager) {
        // This guard covers both "already shown" and "add committed but not yet applied".
        if (isAdded || pending) { return }
        pending = true
        // skip if a dialog with the same tag already exists
        val oldFragment = manager.findFragmentByTag(ProgressDialog::class.java.simpleName)
        if (oldFragment == null) {
            manager.beginTransaction().apply {
                attach(this@ProgressDialog)
                add(this@ProgressDialog, ProgressDialog::class.java.simpleName)
                commitNow()
            }
        }
    }
}
