/*
 * Asks the server whether a newer Android TV build exists and reacts on screen. checkForUpdate
 * launches a coroutine tied to the activity's lifecycle and calls requestUpdateInfo, which posts
 * the fixed type and version on the IO dispatcher and wraps the decoded reply in an ApiResult.
 * Back on the main thread the versions are compared: a strictly newer one starts UpdateActivity
 * through openUpdateScreen, and anything else ends in a toast or a log entry. The object holds no
 * state, so each call makes one fresh request.
 */
package app.update

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.network.ApiClient
import app.network.ApiResult
import app.Core
import com.mirorix.malus.plugin.misc.ApiData
import com.mirorix.malus.tv.R
import com.mirorix.malus.tv.update.UpdateActivity
import com.mirorix.malus.tv.update.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import logging.Logger

object UpdateChecker {

    /**
     * Any Throwable from posting or from decoding, such as malformed JSON, becomes a Failure
     * instead of propagating, so the caller only branches on the result type.
     */
    private suspend fun requestUpdateInfo(): ApiResult<ApiData<UpdateInfo>> {
        return withContext(Dispatchers.IO) {
            val params = buildJsonObject {
                put("type", "AndroidTV")
                put("version", "5.0.1")
            }
            try {
                val result = ApiClient.postJson("api/checkUpdate", params)
                ApiResult.Success(Core.json.decodeFromString(ApiData.serializer(UpdateInfo.serializer()), result))
            } catch (e: Throwable) {
                ApiResult.Failure(e)
            }
        }
    }

    fun checkForUpdate(activity: FragmentActivity) {
        // lifecycleScope ties the work to the activity's lifecycle, and Main is needed because the
        // results are shown with Toast and startActivity.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            when (val result = requestUpdateInfo()) {
                is ApiResult.Success -> {
                    // Only code 0 counts as a usable answer; any other code shows the error's
                    // text, or nothing at all when error is null.
                    if (result.value.code == 0) {
                        val info = result.value.data
                        if (info == null) {
                            Logger.warn("API: fetchUpdateInfo succeeded with data being nil")
                            return@launch
                        }
                        val newVersion = info.version
                        val currentVersion = "5.0.1"
                        // Any "-suffix" of either version is ignored for the comparison
                        val currentVersionArrays = currentVersion
                                .substringBefore("-")
                                .split(".")
                        val updateVersionArrays = newVersion
                                .substringBefore("-")
                                .split(".")
                        val maxCount = Math.max(currentVersionArrays.size, updateVersionArrays.size)
                        // Compare part by part, missing or non-numeric parts count as 0; only a strictly newer version offers an update
                        var newVersionGreater = false
                        // With server "5.0.2-beta" the parts are [5,0,2] against [5,0,1], and the
                        // third part (2 > 1) offers an update. With "5.0" the missing third part
                        // is 0 < 1, so there is no update. Equal versions run to the end with
                        // false.
                        for (i in 0 until maxCount) {
                            val updateNumber = (if (i in 0..updateVersionArrays.lastIndex) updateVersionArrays[i] else "0").toIntOrNull() ?: 0
                            val currentNumber = (if (i in 0..currentVersionArrays.lastIndex) currentVersionArrays[i] else "0").toIntOrNull() ?: 0
                            if (updateNumber > currentNumber) {
                                newVersionGreater = true
                                break
                            } else if (updateNumber < currentNumber) {
                                break
                            }
                        }
                        if (newVersionGreater) {
                            openUpdateScreen(activity, info)
                        } else {
                            Toast.makeText(activity, R.string.latest_version_tip, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Inside run, toString() is called on the error object, not on the
                        // activity.
                        result.value.error?.run { Toast.makeText(activity, toString(), Toast.LENGTH_SHORT).show() }
                    }
                }
                is ApiResult.Failure -> {
                    // A network or decoding failure is logged, but the user sees the same "latest
                    // version" tip as when no update exists.
                    Logger.error(result.error)
                    Toast.makeText(activity, R.string.latest_version_tip, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openUpdateScreen(activity: FragmentActivity, info: UpdateInfo) {
        val intent = Intent(activity, UpdateActivity::class.java)
        val args = Bundle()
        args.putString("version", info.version)
        args.putString("intro", info.intro)
        args.putString("url", info.url)
        // All details are nested in one Bundle under "update_info", so UpdateActivity has to read
        // that bundle first and then version, intro and url from it.
        intent.putExtra("update_info", args)
        activity.startActivity(intent)
    }

}
