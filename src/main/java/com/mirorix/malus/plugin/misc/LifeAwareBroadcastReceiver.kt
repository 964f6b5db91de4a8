/*
 * Scopes a process-local broadcast subscription to a lifecycle: onCreate registers one receiver
 * for every given action, onDestroy unregisters it and detaches the observer, so the callback
 * fires only between those two events.
 */
package com.mirorix.malus.plugin.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Registers a local broadcast receiver for the given actions when the owner is created
 * and unregisters it (and itself as an observer) when the owner is destroyed.
 */
class LifeAwareBroadcastReceiver<T : Context>(
    private val context: T,
    actions: Array<String>,
    callback: (String?) -> Unit,
) : DefaultLifecycleObserver {
    /**
     * Folds every action into one shared filter, so a single registration covers all of them.
     */
    private val filter: IntentFilter = actions.fold(IntentFilter()) { filter, action ->
        filter.apply { addAction(action) }
    }
    private val receiver: BroadcastReceiver = CallbackReceiver(callback)

    private class CallbackReceiver(private val callback: (String?) -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the action string reaches the callback; the intent's extras and the Context
            // argument are dropped.
            callback.invoke(intent.action)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // If the owner is already past CREATED when this observer is added, the lifecycle replays
        // onCreate, so registration still happens.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        // Detaching after unregistering stops the lifecycle from keeping this object, and its
        // context, alive.
        owner.lifecycle.removeObserver(this)
    }
}
