package app.session

import app.json.AppJson
import app.network.ApiClient
import app.network.ApiResult
import app.settings.SessionSettings
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.misc.ApiData
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountManager private constructor() {
    private var user: User? = null

    // Falls back to the stored JSON without caching the decoded user.
    private fun loadUser(): User? {
        // The cached user wins; the stored JSON is decoded only while the cache is null, so
        // repeated calls re-decode each time.
        var user = this.user
        if (user == null) {
            val session = SessionSettings
            user = when {
                // An empty stored string means no user; anything else must decode as a User or
                // this throws.
                session.loadUserJson().length > 0 -> AppJson.json.decodeFromString(User.serializer(), session.loadUserJson())
                else -> null
            }
        }
        return user
    }

    private fun saveUser(user: User?) {
        if (user == null) {
            // Clearing writes an empty string, which loadUser reads back as no user.
            SessionSettings.saveUserJson("")
        } else {
            SessionSettings.saveUserJson(AppJson.json.encodeToString(User.serializer(), user))
        }
        // The cache is set only after the store write, so a failed encode leaves the old cached
        // user.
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

    /**
     * Throws IllegalArgumentException when neither the cache nor the store holds a user.
     */
    fun requireUser(): User {
        return requireNotNull(loadUser())
    }

    /**
     * Saves a copy of the given user where only a null activePlanStatus is filled from the current
     * user; every other field is taken as given, even when null.
     */
    fun updateUser(user: User) {
        val uid = user.uid
        val email = user.email
        val token = user.token
        val refreshToken = user.refreshToken
        val emailVerified = user.emailVerified
        val planId = user.planId
        val tier = user.tier
        val renewalDate = user.renewalDate
        val activePlanId = user.activePlanId
        val userStatus = user.userStatus
        // Keeps the stored value when the new user has none.
        val activePlanStatus = user.activePlanStatus ?: loadUser()?.activePlanStatus
        val currencyCode = user.currencyCode
        val currencySymbol = user.currencySymbol
        val renewalDateFormatted = user.renewalDateFormatted
        val canAddGiftMonth = user.canAddGiftMonth
        val canAddPointsGiftMonth = user.canAddPointsGiftMonth
        val planSwitchToId = user.planSwitchToId
        val partnerRemainingDays = user.partnerRemainingDays
        val activePromoData = user.activePromoData
        val userInfoData = user.userInfoData
        val allowedRoutesData = user.allowedRoutesData

        saveUser(
            User(
                uid,
                email,
                token,
                refreshToken,
                emailVerified,
                planId,
                tier,
                renewalDate,
                activePlanId,
                userStatus,
                activePlanStatus,
                currencyCode,
                currencySymbol,
                renewalDateFormatted,
                canAddGiftMonth,
                canAddPointsGiftMonth,
                planSwitchToId,
                partnerRemainingDays,
                activePromoData,
                userInfoData,
                allowedRoutesData
            )
        )
    }

    suspend fun fetchPromotion(planId: String): ApiResult<ApiData<JsonObject>> {
        return withContext(Dispatchers.IO) {
            val payload = buildJsonObject {
                // The plan id is sent upper-cased with the device's default locale.
                put("planId", planId.uppercase(Locale.getDefault()))
            }
            try {
                val response = ApiClient.postJson("api/getPromotion", payload)
                val apiData = AppJson.json.decodeFromString(
                    ApiData.serializer(JsonObject.serializer()),
                    response
                )
                ApiResult.Success(apiData)
            } catch (error: Throwable) {
                ApiResult.Error(error)
            }
        }
    }

    companion object {
        /**
         * One shared instance, created on first use under a lock.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AccountManager() }

        fun getInstance(): AccountManager {
            return lazyInstance.value
        }
    }
}
