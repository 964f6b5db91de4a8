/*
 * Fetches ad lists and tunnel configuration from the HTTP API and route configuration from
 * RouteObserver, decoding each reply with the shared Core.json instance and storing results in
 * Settings and in files under FileManager. The single instance is created lazily, and creating it
 * starts a background copy of the bundled country database. Fetches switch to the IO dispatcher;
 * the two API calls turn request and decoding errors into ApiResult.Failure, while
 * fetchRouteConfig lets its exceptions reach the caller.
 */
package app.config

import com.mirorix.malus.plugin.config.AdInfo
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import com.mirorix.malus.plugin.config.GameInfo
import com.mirorix.malus.plugin.config.ProxyConfig
import com.mirorix.malus.plugin.config.RouteConfig
import com.mirorix.malus.plugin.config.TunnelConfig
import com.mirorix.malus.plugin.misc.ApiData
import app.Core
import app.core.FileManager
import app.network.ApiClient
import app.network.ApiResult
import app.network.observer.RouteObserver
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import settings.Settings

/**
 * The private constructor leaves the lazy instance below as the only way to get an object, so the
 * init block and its copy job run once per process.
 */
class TunnelConfigManager private constructor() {
    /** The GeoIP copy started below; CoreAssets.prepare waits for it. */
    val geoIpCopy: Job

    init {
        // Copy the bundled country database from the assets if it is not there yet.
        geoIpCopy = GlobalScope.launch(Dispatchers.IO) {
            val countryDbFile = FileManager.geoIpFile()
            // Only copies when the file is absent. The copy goes to a temporary file that is
            // renamed into place once complete, so an interrupted copy is redone on a later start.
            if (!countryDbFile.exists()) {
                val tempFile = File(countryDbFile.path + ".tmp")
                FileOutputStream(tempFile).use { fileOutputStream ->
                    Core.app.assets.open("Country-CN.mmdb").use { stream -> stream.copyTo(fileOutputStream) }
                }
                tempFile.renameTo(countryDbFile)
            }
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still build just one
         * manager.
         */
        val instance by lazy {  TunnelConfigManager() }
    }

    fun clearCache() {
        // Stored selections are reset to empty strings and the tunnel flag to false before the
        // files are removed.
        Settings.setConfigName("")
        Settings.setTunnelEnabled(false)
        Settings.setServerName("")
        Settings.setMode("")
        // A null result from listFiles skips deletion entirely.
        FileManager.listFiles()?.forEach {
            it.delete()
        }
    }

    suspend fun fetchAdList(appId: String): ApiResult<ApiData<AdInfo>> = withContext(Dispatchers.IO) {
        // Any exception from the POST or from JSON decoding becomes the Failure value; this
        // request sends only the app id, without the device fields used for tunnel configuration.
        runCatching {
            val params = buildMap {
                this["appid"] = JsonPrimitive(appId)
            }
            val result = ApiClient.postJson("api/getAdList",
                JsonObject(params)
            )
            return@runCatching Core.json.decodeFromString<ApiData<AdInfo>>(result)
        }.fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Failure(it)
            }
        )
    }

    suspend fun fetchTunnelConfig(info: GameInfo): ApiResult<ApiData<TunnelConfig>> = withContext(
        Dispatchers.IO
    ) {
        val deviceInfo = ApiClient.deviceInfo
        val params = buildMap<String, JsonElement> {
            this["id"] = JsonPrimitive(info.id)
            this["type"] = JsonPrimitive(info.type)
            this["serverName"] = JsonPrimitive(ConfigManager.getInstance().serverName(info.id))
            // Mode and appIds are sent only for non-local games; local ones send just id, type and
            // serverName.
            if (!info.isLocal) {
                this["mode"] = JsonPrimitive(ConfigManager.getInstance().mode(info.id))
                // supportAppNames is read as newline-separated package names, so "a.b\nc.d" sends
                // the ids of supportApps whose packageName is a.b or c.d.
                if (Settings.isSignedIn() && Settings.supportAppNames().isNotEmpty()) {
                    val importApps = ConfigInfoDatabase.instance.supportApps.filter {
                        Settings.supportAppNames().lines().contains(it.packageName)
                    }.map {
                        it.id
                    }
                    this["appIds"] = JsonArray(importApps.map { JsonPrimitive(it) })
                }
            }
        }
        // Parameter building runs outside runCatching, so errors from ConfigManager or the
        // database propagate instead of becoming ApiResult.Failure.
        runCatching {
            val result = ApiClient.postJson(
                "api/getProxyConfig5",
                JsonObject(deviceInfo + params)
            )
            return@runCatching Core.json.decodeFromString<ApiData<TunnelConfig>>(result)
        }.fold(
            onSuccess = {
                ApiResult.Success(it)
            },
            onFailure = {
                ApiResult.Failure(it)
            }
        )
    }

    suspend fun fetchRouteConfig(info: AdInfo): RouteConfig = withContext(Dispatchers.IO) {
        // Only the first emitted value is used; a flow that completes without emitting makes first
        // throw NoSuchElementException.
        val json = RouteObserver.fetch(info.host, info.port, info.token).first()
        return@withContext Core.json.decodeFromString<RouteConfig>(json)
    }

    suspend fun saveProxyConfig(config: ProxyConfig, appId: String): Boolean = withContext(Dispatchers.IO) {
        // The config name is stored before the write, so Settings names the app even when the
        // rename below returns false.
        Settings.setConfigName(appId)
        val tempFile = File(Core.app.filesDir, "temp.conf").apply {
            writeText(Core.json.encodeToString(config))
        }
        // The result is renameTo's own success flag, so callers learn whether the config file was
        // put in place.
        return@withContext tempFile.renameTo(FileManager.configFile(appId))
    }

    fun saveAdInfo(time: Long, info: AdInfo) {
        Settings.setExpiresAt(time)
        Settings.setAdHost(info.host)
        // The port is kept in Settings as its string form.
        Settings.setAdPort(info.port.toString())
        Settings.setToken(info.token)
    }

}
