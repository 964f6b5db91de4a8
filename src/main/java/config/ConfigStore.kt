package config

import app.Core
import app.network.ApiClient
import app.network.ApiResult
import com.mirorix.malus.plugin.config.ProxyMode
import com.mirorix.malus.plugin.config.RemoteConfig
import com.mirorix.malus.plugin.misc.ApiData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The remote config of the service, kept from the last fetch.
 */
class ConfigStore private constructor() {
    @Volatile
    private var remoteConfig: RemoteConfig<*>? = null

    /** The proxy modes of the last fetched remote config, null before a fetch succeeds. */
    val proxyModes: List<ProxyMode>? get() = remoteConfig?.modes

    /**
     * Fetches the remote config of this config [version]; [serializer] reads its campaign, whose
     * shape differs between platforms.
     */
    suspend fun <T> fetch(serializer: KSerializer<T>, version: Int): ApiResult<ApiData<RemoteConfig<T>>> =
        withContext(Dispatchers.IO) {
            try {
                val payload = JsonObject(ApiClient.deviceInfo + ("version" to JsonPrimitive(version)))
                val response = ApiClient.postJson("api/getConfig", payload)
                val apiData = Core.json.decodeFromString(
                    ApiData.serializer(RemoteConfig.serializer(serializer)),
                    response
                )
                apiData.data?.let { remoteConfig = it }
                ApiResult.Success(apiData)
            } catch (error: Throwable) {
                ApiResult.Failure(error)
            }
        }

    fun clear() {
        remoteConfig = null
    }

    companion object {
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ConfigStore() }

        fun getInstance(): ConfigStore = lazyInstance.value
    }
}
