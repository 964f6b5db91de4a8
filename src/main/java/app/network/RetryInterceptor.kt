package app.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * On an I/O failure, sends the same request to each next host of [ApiClient.fallbackHosts] in turn,
 * and throws the last failure when none answers.
 */
class RetryInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    var error: IOException
    try {
      return chain.proceed(request)
    } catch (e: IOException) {
      error = e
    }
    for (host in ApiClient.fallbackHosts.drop(1)) {
      val hostPort = host.split(":")
      val url = request.url.newBuilder()
        .host(hostPort[0])
        .port(hostPort.getOrNull(1)?.toInt() ?: 443)
        .build()
      try {
        return chain.proceed(request.newBuilder().url(url).build())
      } catch (e: IOException) {
        error = e
      }
    }
    throw error
  }
}
