package app.network

import kotlinx.coroutines.CompletionHandler
import okhttp3.Call

/** Cancels [call] when the coroutine waiting for it is cancelled. */
class CancelCallHandler(private val call: Call) : CompletionHandler {
  override fun invoke(cause: Throwable?) {
    call.cancel()
  }
}
