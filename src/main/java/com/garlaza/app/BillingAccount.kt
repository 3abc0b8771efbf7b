/*
 * Decides whether this device may use the service. It requires an email-bound account whose
 * entitlement, built from the paid-until instant and server time, accepts the current elapsed
 * clock; requireActive throws an ApiFailure otherwise.
 */
package com.garlaza.app

import android.os.SystemClock
import java.time.Instant

data class BillingAccount(
    val status: String,
    val deviceId: String,
    val paidUntil: String?,
    val serverTimeMs: Long,
    val receivedElapsedMs: Long,
    val paymentUrl: String?,
    val pairingExpired: Boolean,
    val pairingExpiresAt: String?,
    val email: String? = null,
    val accountId: String? = null,
    val deviceCount: Int = 0,
    val deviceLimit: Int = 2
) {
    /**
     * Rebuilt on every read, and Instant.parse throws if paidUntil is not an ISO-8601 instant.
     */
    val entitlement: Entitlement
        get() = Entitlement(
            status = status,
            paidUntilMs = paidUntil?.let { Instant.parse(it).toEpochMilli() },
            serverTimeMs = serverTimeMs,
            receivedElapsedMs = receivedElapsedMs
        )
    val emailBound: Boolean
        get() = email != null && accountId != null && status != "unbound"
    fun permits(nowElapsed: Long): Boolean = emailBound && entitlement.permits(nowElapsed)
    fun requireActive(): BillingAccount {
        // The login check runs first, so an unbound account gets 403 even when it is also unpaid.
        if (!emailBound)
            throw ApiFailure(403, "EMAIL_LOGIN_REQUIRED", "请先使用邮箱验证码登录并登记本机")
        if (!permits(SystemClock.elapsedRealtime()))
            throw ApiFailure(402, "PAYMENT_REQUIRED", if (status == "expired") "订阅已到期，请续费" else "请先完成付款")
        return this
    }
}
