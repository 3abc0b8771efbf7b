/*
 * Decides from a verified account whether a renewal reminder is due and builds it. It estimates
 * the server's current time from the server timestamp at receipt plus the monotonic time elapsed
 * since then, and a reminder is due when the paid period ends within seven days or has already
 * ended. Reminders are keyed by a SHA-256 hex of the origin and account id, and dated by the
 * estimated day in the given zone.
 */
package com.garlaza.app

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object RenewalReminderPolicy {
    const val WINDOW_MS = 7L * 24 * 60 * 60 * 1000

    fun candidate(
        account: BillingAccount?,
        serviceOrigin: String,
        nowElapsedMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): RenewalReminder? {
        val verified = account ?: return null
        if (!verified.emailBound || verified.email.isNullOrBlank() || verified.accountId.isNullOrBlank()) return null
        // A now earlier than the receipt time yields null rather than a negative elapsed time.
        if (verified.status !in setOf("active", "expired") || verified.serverTimeMs <= 0 ||
            verified.receivedElapsedMs < 0 || nowElapsedMs < verified.receivedElapsedMs
        ) return null
        val paidUntil = runCatching { Instant.parse(verified.paidUntil).toEpochMilli() }.getOrNull() ?: return null
        // Server time at receipt advanced by the locally elapsed time since then.
        val predictedServerNow = runCatching {
            // addExact throws on overflow, which the runCatching turns into null.
            Math.addExact(verified.serverTimeMs, nowElapsedMs - verified.receivedElapsedMs)
        }.getOrNull() ?: return null
        val remaining = paidUntil - predictedServerNow
        // A negative remaining value still passes, so expired accounts also get a reminder.
        if (paidUntil <= 0 || remaining > WINDOW_MS) return null
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${serviceOrigin.trimEnd('/')}\n${verified.accountId}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val day = Instant.ofEpochMilli(predictedServerNow).atZone(zone).toLocalDate().toString()
        // Rounds up to whole days: 1 ms and 86_400_000 ms both give 1, and 86_400_001 ms gives 2.
        val daysLeft = if (remaining <= 0) 0 else ((remaining - 1) / 86_400_000 + 1).toInt()
        return RenewalReminder(key, day, paidUntil, daysLeft, remaining <= 0, zone)
    }

    fun shouldShow(reminder: RenewalReminder, lastShownDay: String?): Boolean {
        val last = lastShownDay?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // A missing or unparsable stored day counts as never shown; otherwise the reminder day
        // must be strictly later.
        return last == null || LocalDate.parse(reminder.day).isAfter(last)
    }
}
