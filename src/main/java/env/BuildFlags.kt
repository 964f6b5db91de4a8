package env

import android.content.pm.ApplicationInfo
import app.Core

object BuildFlags {
    object Debug {
        /** Whether the installed app is debuggable. */
        fun isDebug(): Boolean = Core.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
