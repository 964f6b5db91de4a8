/*
 * Wraps the payment server calls and a headless purchase fragment. Construction finds or adds that
 * fragment as a tagged child of the given host, so it is reused rather than duplicated. Each
 * suspend call moves to the IO dispatcher, posts JSON to one endpoint, decodes the ApiData
 * envelope with Core.json, and returns an ApiResult instead of throwing. The PaymentInfo type
 * decoded by startPayment is the type that showPaymentConfirm passes on to the fragment.
 */
package app.payment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mirorix.malus.plugin.misc.ApiData
import com.mirorix.malus.plugin.payment.PurchasePlan
import com.mirorix.malus.plugin.payment.PurchasePlanList
import com.mirorix.malus.tv.profile.DangbeiPurchaseFragment
import com.mirorix.malus.tv.profile.PaymentInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.Core
import app.network.ApiClient
import app.network.ApiResult
import java.util.Locale

class PurchaseController(fragment: Fragment) {

    /**
     * Set in init, so it is always assigned before any public method runs.
     */
    private lateinit var fragment: DangbeiPurchaseFragment

    init {
        val fragmentManager = fragment.childFragmentManager
        ensurePurchaseFragment(fragmentManager)
    }

    private fun findPurchaseFragment(fragmentManager: FragmentManager): DangbeiPurchaseFragment? {
        return fragmentManager.findFragmentByTag("DangbeiPurchaseFragment") as? DangbeiPurchaseFragment
    }

    private fun ensurePurchaseFragment(fragmentManager: FragmentManager) {
        // Looking up the tag first means that recreating the controller for the same host reuses
        // the existing fragment instead of stacking a second one.
        fragment = findPurchaseFragment(fragmentManager)?.also {
            fragment = it
        } ?: run {
            // The fragment is added with a tag but no container, so it has no view in the layout.
            val newFragment = DangbeiPurchaseFragment()
            fragmentManager.beginTransaction()
                .add(newFragment, "DangbeiPurchaseFragment")
                .commit()
            newFragment
        }
    }

    suspend fun confirmPayment(
        payload: JsonObject
    ): ApiResult<ApiData<JsonObject>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val result = ApiClient.postJson("api/confirmPayment", payload)
            val info = Core.json.decodeFromString(
                ApiData.serializer(JsonObject.serializer()),
                result
            )
            ApiResult.Success(info)
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    suspend fun startPayment(plan: PurchasePlan): ApiResult<ApiData<PaymentInfo>> = withContext(Dispatchers.IO) {
        // For example, a plan whose planMode is named MONTHLY yields the fields id, planMode
        // "MONTHLY" and paidType.
        val payload = buildJsonObject {
            put("id", plan.id)
            put("planMode", plan.planMode.name)
            put("paidType", "dangbei".uppercase(Locale.getDefault()))
        }
        return@withContext try {
            val result = ApiClient.postJson("api/startPayment", payload)
            val info = Core.json.decodeFromString(
                ApiData.serializer(PaymentInfo.serializer()),
                result
            )
            ApiResult.Success(info)
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    suspend fun fetchPaymentPlan(): ApiResult<ApiData<PurchasePlanList>> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The server receives an empty JSON object here, since this endpoint needs no fields.
            val result = ApiClient.postJson("api/getPaymentPlan", buildJsonObject {})
            val info = Core.json.decodeFromString(
                ApiData.serializer(PurchasePlanList.serializer()),
                result
            )
            ApiResult.Success(info)
        } catch (e: Throwable) {
            ApiResult.Failure(e)
        }
    }

    fun showPaymentConfirm(
        info: PaymentInfo,
        confirmInfo: String,
        delegate: PaymentCallback
    ) {
        // Passes the arguments to the fragment unchanged, and the delegate gets the outcome from
        // it.
        fragment.startPayment(info, confirmInfo, delegate)
    }

    companion object
}
