/*
 * Posts a login code to the API on the IO dispatcher, decodes the JSON reply into an ApiData
 * wrapper, and returns ApiResult.Success or, for any exception thrown while posting or decoding,
 * ApiResult.Failure. The QR code call uses the same pattern but sends the code under a different
 * key and expects a String payload.
 */
package app.tv.login

import androidx.fragment.app.Fragment
import app.Core
import app.network.ApiClient
import app.network.ApiResult
import com.mirorix.malus.plugin.authorization.User
import com.mirorix.malus.plugin.misc.ApiData
import com.mirorix.malus.tv.guide.TermDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import settings.Settings

object TvLoginRepository {

    suspend fun checkLoginByCode(code: String): ApiResult<ApiData<User>> = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            put("tvcode", code)
        }
        // Both request and decoding errors are caught here, so callers receive a Failure rather
        // than an exception.
        runCatching {
            val raw = ApiClient.postJson("api/checkLoginByCode", payload)
            Core.json.decodeFromString(
                ApiData.serializer(User.serializer()),
                raw
            )
        }.fold(
            onSuccess = { ApiResult.Success(it) },
            onFailure = { ApiResult.Failure(it) }
        )
    }

    suspend fun fetchQrCode(code: String): ApiResult<ApiData<String>> = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            put("code", code)
        }
        runCatching {
            val raw = ApiClient.postJson("api/qrcode", payload)
            Core.json.decodeFromString(
                ApiData.serializer(String.serializer()),
                raw
            )
        }.fold(
            onSuccess = { ApiResult.Success(it) },
            onFailure = { ApiResult.Failure(it) }
        )
    }

    /**
     * Does nothing when terms are disabled in Settings; otherwise the dialog is shown through the
     * fragment's parent fragment manager.
     */
    fun showTermsIfNeeded(fragment: Fragment) {
        if (Settings.isTermsEnabled()) {
            TermDialogFragment().show(fragment.parentFragmentManager)
        }
    }
}
