package app.network

import app.session.AccountManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the channel, the header id and, while a user is signed in, the user's token to every request.
 */
class HeaderInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val builder = chain.request().newBuilder()
      .header(CHANNEL, ApiClient.channel)
      .header(HEADER_ID, ApiClient.headerId)
    val accountManager = AccountManager.getInstance()
    if (accountManager.hasUser()) {
      builder.header(TOKEN, accountManager.requireUser().token)
    }
    return chain.proceed(builder.build())
  }

  companion object {
    const val CHANNEL = "X-Channel"
    const val HEADER_ID = "X-Header-Id"
    const val TOKEN = "X-Token"
  }
}
