package settings

import app.session.AccountManager
import com.mirorix.malus.core.database.PreferenceValue
import com.mirorix.malus.core.database.PublicDatabase
import java.util.UUID

/**
 * The app's stored values, each one a [PreferenceValue] row of [PublicDatabase]; an absent row
 * reads as "", false or 0.
 */
object Settings {
    private const val KEY_MODE = "mode"
    private const val KEY_APP_FILTER_ENABLED = "appFilterEnabled"
    private const val KEY_SUPPORT_APP_NAMES = "supportAppNames"
    private const val KEY_TOKEN = "token"
    private const val KEY_EXTRA = "extra"
    private const val KEY_EXPIRES_AT = "expiresAt"
    private const val KEY_CONFIG_NAME = "configName"
    private const val KEY_TUNNEL_ENABLED = "tunnelEnabled"
    private const val KEY_SERVER_NAME = "serverName"
    private const val KEY_AD_HOST = "adHost"
    private const val KEY_AD_PORT = "adPort"
    private const val KEY_ACCOUNT_ID = "accountId"
    private const val KEY_TYPE = "type"
    private const val KEY_TERMS_ACCEPTED = "termsAccepted"
    private const val KEY_UUID = "uuid"
    private const val KEY_AUTO_START_ENABLED = "autoStartEnabled"
    private const val KEY_USER_JSON = "userJson"
    private const val KEY_DEFAULT_CONFIG_APPLIED = "defaultConfigApplied"
    private const val KEY_PLATFORM = "platform"

    private fun getString(key: String): String = PublicDatabase.dao.getValue(key)?.string ?: ""

    private fun putString(key: String, value: String) {
        PublicDatabase.dao.insert(PreferenceValue(key).setString(value))
    }

    private fun getBoolean(key: String): Boolean = PublicDatabase.dao.getValue(key)?.boolean ?: false

    private fun putBoolean(key: String, value: Boolean) {
        PublicDatabase.dao.insert(PreferenceValue(key).setBoolean(value))
    }

    private fun getLong(key: String): Long = PublicDatabase.dao.getValue(key)?.long ?: 0L

    private fun putLong(key: String, value: Long) {
        PublicDatabase.dao.insert(PreferenceValue(key).setLong(value))
    }

    /** The current proxy mode id. */
    fun mode(): String = getString(KEY_MODE)

    fun setMode(id: String) = putString(KEY_MODE, id)

    fun appFilterEnabled(): Boolean = getBoolean(KEY_APP_FILTER_ENABLED)

    fun setAppFilterEnabled(enabled: Boolean) = putBoolean(KEY_APP_FILTER_ENABLED, enabled)

    /** Package names of the proxied apps, one a line. */
    fun supportAppNames(): String = getString(KEY_SUPPORT_APP_NAMES)

    fun setSupportAppNames(names: String) = putString(KEY_SUPPORT_APP_NAMES, names)

    /** The token the core is started with; good for one launch. */
    fun token(): String = getString(KEY_TOKEN)

    fun setToken(token: String) = putString(KEY_TOKEN, token)

    fun extra(): String = getString(KEY_EXTRA)

    fun setExtra(extra: String) = putString(KEY_EXTRA, extra)

    /** When the tunnel session ends, epoch milliseconds. */
    fun expiresAt(): Long = getLong(KEY_EXPIRES_AT)

    fun setExpiresAt(time: Long) = putLong(KEY_EXPIRES_AT, time)

    /** The file name of the stored proxy config. */
    fun configName(): String = getString(KEY_CONFIG_NAME)

    fun setConfigName(name: String) = putString(KEY_CONFIG_NAME, name)

    fun setTunnelEnabled(enabled: Boolean) = putBoolean(KEY_TUNNEL_ENABLED, enabled)

    fun setServerName(name: String) = putString(KEY_SERVER_NAME, name)

    fun setAdHost(host: String) = putString(KEY_AD_HOST, host)

    fun setAdPort(port: String) = putString(KEY_AD_PORT, port)

    /** The selected game id. */
    fun accountId(): String = getString(KEY_ACCOUNT_ID)

    fun sessionKey(): String = accountId()

    fun setAccountId(id: String) = putString(KEY_ACCOUNT_ID, id)

    /** The selected game's type. */
    fun type(): String = getString(KEY_TYPE)

    fun setType(type: String) = putString(KEY_TYPE, type)

    fun isGame(): Boolean = type() == "game"

    fun isSignedIn(): Boolean = AccountManager.getInstance().hasUser()

    /** The terms are shown until they are accepted. */
    fun isTermsEnabled(): Boolean = !getBoolean(KEY_TERMS_ACCEPTED)

    fun setTermsAccepted(accepted: Boolean) = putBoolean(KEY_TERMS_ACCEPTED, accepted)

    /** A random id, made on first use and kept. */
    fun uuid(): String {
        val stored = getString(KEY_UUID)
        if (stored.isNotEmpty()) return stored
        val uuid = UUID.randomUUID().toString()
        putString(KEY_UUID, uuid)
        return uuid
    }

    fun autoStartEnabled(): Boolean = getBoolean(KEY_AUTO_START_ENABLED)

    fun setAutoStartEnabled(enabled: Boolean) = putBoolean(KEY_AUTO_START_ENABLED, enabled)

    /** The name of the core's log file. */
    fun logFileName(): String = "core.log"

    /** The signed-in user as JSON, "" when none. */
    fun loadUserJson(): String = getString(KEY_USER_JSON)

    fun saveUserJson(json: String) = putString(KEY_USER_JSON, json)

    fun setDefaultConfigApplied(applied: Boolean) = putBoolean(KEY_DEFAULT_CONFIG_APPLIED, applied)

    fun setPlatform(platform: String) = putString(KEY_PLATFORM, platform)

    /** Clears the tunnel's run values: token, extra and the tunnel flag. */
    fun reset() {
        setToken("")
        setExtra("")
        setTunnelEnabled(false)
    }
}
