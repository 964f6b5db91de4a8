/*
 * Builds Handlers that can post asynchronous messages, which Android lets pass synchronization
 * barriers, and keeps one for the main looper; if building it throws, mainHandler is null.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainThreadHandlers {
    @Volatile private var choreographer: Choreographer? = null

    @JvmField
    val mainHandler: MainHandler? = runCatching { MainHandlerImpl(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

    @JvmStatic
    @Suppress("DEPRECATION")
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28 and above expose createAsync, reached here by reflection.
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            } else {
                try {
                    // From API 16 to 27, the hidden (Looper, Callback, Boolean) constructor called
                    // with true sets the async flag; without it, a plain synchronous Handler is
                    // returned.
                    Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType).newInstance(looper, null, true)
                } catch (e: NoSuchMethodException) {
                    Handler(looper)
                }
            }
        } else {
            Handler(looper)
        }
    }
}
