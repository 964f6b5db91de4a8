/*
 * Hands boot-completed broadcasts, both normal and locked boot, to Core.onBootCompleted. The
 * companion turns this receiver on or off through PackageManager, which controls whether the
 * system delivers those broadcasts to it at all. setEnabled needs Core.init to have run first,
 * because it reads Core.app.
 */
package com.mirorix.malus.tv.misc

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.Core

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // LOCKED_BOOT_COMPLETED arrives before the user unlocks the device, so boot handling can
        // start then. Any other action is ignored.
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            Core.onBootCompleted()
        }
    }

    companion object {
        /**
         * Lazy, so Core.app is first read on setEnabled, after MalusApp has called
         * Core.init.
         */
        private val componentName = lazy { ComponentName(
            Core.app,
            BootReceiver::class.java
        ) }

        /**
         * Reading this getter builds the ComponentName on the first call and then reuses it.
         */
        private val component: ComponentName
            get() = componentName.value

        fun setEnabled(enabled: Boolean) {
            val newState = if (enabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            val packageManager = Core.app.packageManager
            // The state persists across reboots. DONT_KILL_APP stops the change from killing the
            // running app process.
            packageManager.setComponentEnabledSetting(
                component,
                newState,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
