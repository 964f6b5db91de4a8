/*
 * Coroutine exception handler that reports uncaught exceptions through the image loader's logger
 * under a fixed tag; when that logger is null, the exception is dropped without any output.
 */
package app.image

import app.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoggingExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val imageLoader: RealImageLoader
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val logger = imageLoader.logger
        if (logger != null) {
            Log.report(logger, "RealImageLoader", exception)
        }
    }
}
