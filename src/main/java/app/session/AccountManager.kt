/*
 * Singleton that holds the signed-in user in memory and persists it as JSON in Settings, and posts
 * plan promotion requests. saveUser is the only write path and updates storage and the in-memory
 * copy together, while reads fall back to storage when memory is empty. fetchPromotion runs on the
 * IO dispatcher and turns any thrown error into a failure result instead of propagating it.
 */
package app.session

import app.Core
import app.network.ApiClient
import app.network.ApiResult
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.misc.ApiData
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import settings.Settings

class AccountManager private constructor() {
    private var user: User? = null

    // Falls back to the stored JSON without caching the decoded user.
    private fun loadUser(): User? {
        var user = this.user
        if (user == null) {
            val session = Settings
            user = when {
                // A stored string of length zero, which saveUser writes on clear, means there is
                // no user.
                session.loadUserJson().length > 0 -> Core.json.decodeFromString(User.serializer(), session.loadUserJson())
                else -> null
            }
        }
        return user
    }

    private fun saveUser(user: User?) {
        if (user == null) {
            Settings.saveUserJson("")
        } else {
            Settings.saveUserJson(Core.json.encodeToString(User.serializer(), user))
        }
        this.user = user
    }

    fun hasUser(): Boolean {
        return loadUser() != null
    }

    fun setUser(user: User) {
        saveUser(user)
    }

    fun clearUser() {
        saveUser(null)
    }

    fun requireUser(): User {
        // Throws IllegalArgumentException when neither memory nor storage holds a user.
        return requireNotNull(loadUser())
    }

    suspend fun fetchPromotion(planId: String): ApiResult<ApiData<JsonObject>> {
        return withContext(Dispatchers.IO) {
            val payload = buildJsonObject {
                // The plan id is uppercased with the device's default locale before sending.
                put("planId", planId.uppercase(Locale.getDefault()))
            }
            try {
                val response = ApiClient.postJson("api/getPromotion", payload)
                val apiData = Core.json.decodeFromString(
                    ApiData.serializer(JsonObject.serializer()),
                    response
                )
                ApiResult.Success(apiData)
            } catch (error: Throwable) {
                ApiResult.Failure(error)
            }
        }
    }

    companion object {
        /**
         * SYNCHRONIZED lazy makes concurrent first calls share one instance.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AccountManager() }

        fun getInstance(): AccountManager {
            return lazyInstance.value
        }
    }
}
