package app.network

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Signs every request: [SIGNATURE] is the hex SHA-256 of the [TIMESTAMP] value (epoch milliseconds
 * as decimal text) followed by the body bytes.
 */
class SignatureInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val timestamp = System.currentTimeMillis().toString()
    val signed = Buffer().writeUtf8(timestamp)
    request.body?.writeTo(signed)
    return chain.proceed(
      request.newBuilder()
        .header(TIMESTAMP, timestamp)
        .header(SIGNATURE, signed.sha256().hex())
        .build()
    )
  }

  companion object {
    const val TIMESTAMP = "X-Timestamp"
    const val SIGNATURE = "X-Signature"
  }
}
