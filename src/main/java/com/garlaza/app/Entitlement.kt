/*
 * Estimates remaining paid time by advancing the server's clock with local elapsed time since
 * receipt; access needs "active" status and a paid-until time.
 */
package com.garlaza.app

data class Entitlement(
    val status: String,
    val paidUntilMs: Long?,
    val serverTimeMs: Long,
    val receivedElapsedMs: Long,
) {
    fun remainingMillis(nowElapsedMs: Long): Long {
        // Elapsed time below zero counts as zero, e.g. server 1000, received 50, now 80 gives
        // serverNow 1030.
        val serverNow = serverTimeMs + (nowElapsedMs - receivedElapsedMs).coerceAtLeast(0)
        return ((paidUntilMs ?: serverTimeMs) - serverNow).coerceAtLeast(0)
    }

    fun permits(nowElapsedMs: Long): Boolean =
        status == "active" && paidUntilMs != null && remainingMillis(nowElapsedMs) > 0
}
