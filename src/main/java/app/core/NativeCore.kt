package app.core

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * The native core running as a child process. [onExit] runs on the main thread when the process
 * ends by itself, never after [release].
 */
class NativeCore(private val onExit: () -> Unit) {
    private var process: Process? = null
    private var released = false

    /** Runs `args[0]` with the rest as its arguments; its output goes to the log. */
    fun start(args: List<String>) {
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        this.process = process
        GlobalScope.launch(Dispatchers.IO) {
            try {
                process.inputStream.bufferedReader().forEachLine { Logger.d(it) }
            } catch (e: IOException) {
                // release() closes the output together with the process.
            }
            process.waitFor()
            withContext(Dispatchers.Main) {
                if (!released) onExit()
            }
        }
    }

    /** Ends the process without calling [onExit]; [scope] waits for it to be gone. */
    fun release(scope: CoroutineScope) {
        released = true
        val process = process ?: return
        this.process = null
        process.destroy()
        scope.launch(Dispatchers.IO) { process.waitFor() }
    }
}
