/*
 * Sends HTTPS POST requests to the first configured host and returns the response text, and
 * downloads files by URL. configure stores the channel, header id and host list, and postJson and
 * postRequest then build each URL from fallbackHosts[0] plus the given path. Those two run their
 * calls through a lazily built client with three application interceptors and a Stetho network
 * interceptor. Posting before configure fails, because the host list starts empty and index 0
 * throws. deviceInfo is a separate lazy JSON object with the device type, OS and app version.
 */
package app.network

import android.app.UiModeManager
import android.content.res.Configuration
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.Core
import com.facebook.stetho.okhttp3.StethoInterceptor
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.buffer
import okio.sink

object ApiClient {

  private val httpClient = OkHttpClient()
  /**
   * Application interceptors run in the order added, all before the Stetho network interceptor,
   * which sees every network attempt; the client is built on first use.
   */
  private val client by lazy {
    OkHttpClient.Builder()
      .addInterceptor(HeaderInterceptor())
      .addInterceptor(SignatureInterceptor())
      .addInterceptor(RetryInterceptor())
      .addNetworkInterceptor(StethoInterceptor())
      .build()
  }

  var channel = ""
    private set
  var headerId = ""
    private set
  var fallbackHosts = emptyArray<String>()
    private set

  private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

  val deviceInfo by lazy {
    val context = Core.app
    val uiModeManager = ContextCompat.getSystemService(context, UiModeManager::class.java)
    // Reports "tv" only when the UI mode manager says television; a missing manager also falls
    // back to "mobile".
    val device = when {
      uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
      else -> "mobile"
    }
    // Read once on first use; deviceInfo is lazy, so Core must hold the app before the
    // first access.
    val appVersion: String =
      context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    buildJsonObject {
      put("device", device)
      put("os", "Android")
      put("appVersion", appVersion)
    }
  }

  /**
   * 配置渠道
   */
  fun configure(
    channel: String,
    headerId: String,
    fallbackHosts: Array<String>
  ) {
    this.channel = channel
    this.headerId = headerId
    this.fallbackHosts = fallbackHosts
  }

  /**
   * POST请求，返回响应字符串
   */
  suspend fun postJson(path: String, body: JsonObject?): String {
    val urlBuilder = HttpUrl.Builder().scheme("https")

    // 设置主机和端口
    val hostPort = fallbackHosts[0].split(":")
    if (hostPort.size == 2 && TextUtils.isDigitsOnly(hostPort[1])) {
      urlBuilder.host(hostPort[0]).port(hostPort[1].toInt())
    } else if (hostPort.size == 1) {
      urlBuilder.host(hostPort[0])
    }

    val url = urlBuilder.addPathSegments(path).build()

    // A null body sends an empty request body with no media type.
    val requestBody = body?.toString()?.toRequestBody(jsonMediaType)
      ?: ByteArray(0).toRequestBody()

    val request = Request.Builder().method("POST", requestBody).url(url).build()

    val call = client.newCall(request)

    // call.execute() blocks the thread the coroutine runs on until the response arrives, and any
    // exception it throws, such as an IOException, is rethrown to the caller.
    val response = suspendCancellableCoroutine<Response> { continuation ->
      continuation.invokeOnCancellation(CancelCallHandler(call))
      try {
        continuation.resume(call.execute())
      } catch (t: Throwable) {
        continuation.resumeWithException(t)
      }
    }

    return response.body?.string() ?: ""
  }

  /**
   * 清空连接
   */
  suspend fun clearConnections() =
    withContext(Dispatchers.IO) { client.connectionPool.evictAll() }

  /**
   * 下载文件
   */
  fun downloadFile(url: String, destinationFile: File) {
    val request = Request.Builder().url(url).build()
    // Uses the plain client, without the header, signature and retry interceptors; a status that
    // is not successful throws instead of writing the body.
    val response = httpClient.newCall(request).execute()
    if (!response.isSuccessful) {
      response.close()
      throw IOException("HTTP ${response.code} for $url")
    }
    val sink = destinationFile.sink().buffer()
    response.body?.source()?.use { source ->
      sink.use { it.writeAll(source) }
    }
  }

  /**
   * POST原始请求体
   */
  suspend fun postRequest(path: String, body: MultipartBody): String {
    val urlBuilder = HttpUrl.Builder().scheme("https")

    // Same host parsing as postJson, so the same host strings fail here too.
    val hostPort = fallbackHosts[0].split(":")
    if (hostPort.size == 2 && TextUtils.isDigitsOnly(hostPort[1])) {
      urlBuilder.host(hostPort[0]).port(hostPort[1].toInt())
    } else if (hostPort.size == 1) {
      urlBuilder.host(hostPort[0])
    }

    val url = urlBuilder.addPathSegments(path).build()
    val request = Request.Builder().method("POST", body).url(url).build()
    val call = client.newCall(request)

    val response = suspendCancellableCoroutine<Response> { continuation ->
      continuation.invokeOnCancellation(CancelCallHandler(call))
      try {
        continuation.resume(call.execute())
      } catch (t: Throwable) {
        continuation.resumeWithException(t)
      }
    }

    return response.body?.string() ?: ""
  }
}
