/*
 * Holds an account as decoded by kotlinx.serialization, where several JSON keys map to differently
 * named properties. Plan status is derived on each read by comparing expiry timestamps with the
 * current clock. The current plan is chosen with GAME ahead of TURBO, and a running trial counts
 * the same as a paid plan.
 */
package com.mirorix.malus.plugin.authorization

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    @SerialName("id") val id: String,
    val uid: String = "",
    val email: String,
    @SerialName("phone") val mobile: String = "",
    val token: String,
    val planId: PlanId = PlanId.FREE,
    val planMode: PlanMode? = null,
    val planExpiredAt: Long,
    val trialPlanId: PlanId = PlanId.FREE,
    val trialExpiredAt: Long = 0,
    val referCode: String? = null,
    val updatedAt: Long,
    val status: String,
    val displayName: String = "",
    val wechatName: String = "",
    val hasPassword: Boolean = true,
    @SerialName("devices")val maxDeviceCount: Int = 0,
    @SerialName("currentDevices")val currentDeviceCount: Int = 0,
    val bandwidth: Int = 0,
    @SerialName("zendesk")val newTicketCount: Int = 0,
    @SerialName("hasNotification")val unreadNotification: Int = 0,
) {
    enum class PlanMode{
        NONE,TRIAL,ONETIME,SUBSCRIPTION
    }
    @Keep
    enum class PlanId{
        FREE,TURBO,GAME;
    }


    /**
     * An expiry of zero is rejected explicitly, but planId is not checked, so any plan with a
     * future expiry counts as active.
     */
    val isPlanActive: Boolean get() = planExpiredAt != 0L && planExpiredAt >= System.currentTimeMillis()
    private val hasActiveGamePlan get() = (trialPlanId == PlanId.GAME && trialExpiredAt >= System.currentTimeMillis()) || (planId == PlanId.GAME && planExpiredAt >= System.currentTimeMillis())
    /**
     * Offered only when no trial expiry was ever set and the trial plan is not GAME.
     */
    val isTrialAvailable get() = trialPlanId != PlanId.GAME && trialExpiredAt == 0L
    private val hasActiveTurboPlan get() = (trialPlanId == PlanId.TURBO && trialExpiredAt >= System.currentTimeMillis()) || (planId == PlanId.TURBO && planExpiredAt >= System.currentTimeMillis())
    /**
     * Example: a running TURBO trial with an expired GAME plan yields TURBO, and if both have
     * expired the result is FREE.
     */
    val currentPlan get() = if (hasActiveGamePlan) PlanId.GAME else if (hasActiveTurboPlan) PlanId.TURBO else PlanId.FREE
}
