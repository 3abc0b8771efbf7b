/*
 * Shows a renewal reminder dialog for a verified billing account at most once per local day, using
 * RenewalReminderPolicy to decide whether one is due. onStart and onStop track whether the
 * activity is in the foreground, and accountVerified stores the account with the current service
 * origin and pushes the next prompt about 1.5 s ahead. Each tick passes several gates: foreground,
 * a live activity, the delay having passed, no dialog already showing, and canPresent. It then
 * asks the policy for a reminder and checks the day last stored in preferences. That day is saved
 * before the dialog is shown and removed again if showing fails.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.time.ZoneId

class RenewalReminderController(
    private val activity: Activity,
    private val serviceOrigin: () -> String,
    private val english: () -> Boolean,
    private val canPresent: () -> Boolean,
    private val onAction: () -> Unit,
    private val nowElapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val storeDistribution: Boolean = false,
) {
    private val prefs = activity.getSharedPreferences("renewal-reminders-v1", Context.MODE_PRIVATE)
    private var foreground = false
    private var verified: BillingAccount? = null
    private var verifiedOrigin = ""
    // Starting at Long.MAX_VALUE means tick shows nothing until postpone has run, which normally
    // happens in accountVerified.
    private var promptAfter = Long.MAX_VALUE
    private var dialog: AlertDialog? = null
    private var displayed: RenewalReminder? = null

    fun onStart() {
        foreground = true
        // Returning to the foreground drops the earlier account, so no reminder appears until
        // accountVerified runs again.
        verified = null
    }
    fun onStop() {
        foreground = false
        clear()
    }
    fun destroy() = onStop()
    fun postpone() {
        promptAfter = nowElapsedMs() + 1_500L
    }
    fun clear() {
        verified = null
        dialog?.dismiss()
        dialog = null
        displayed = null
    }
    fun verificationStarted() {
        verified = null
    }
    fun verificationFailed() = clear()
    fun accountVerified(account: BillingAccount) {
        if (!foreground) return
        verified = account
        verifiedOrigin = serviceOrigin()
        val fresh = candidate()
        val visible = displayed
        // Keep the visible dialog only while it still matches the current reminder.
        if (fresh != null && (visible == null || (visible.accountKey == fresh.accountKey && visible.paidUntilMs == fresh.paidUntilMs))) {
            postpone()
            return
        }
        // Otherwise the shown dialog belongs to another account or paid-until value, or no
        // reminder is due any more, so it is removed.
        dialog?.dismiss()
        dialog = null
        displayed = null
        postpone()
    }
    // Returns the current reminder text whether or not the dialog was already shown today, or null
    // when none is due.
    fun hint(): String? = candidate()?.message(english(), storeDistribution)

    private fun candidate() = RenewalReminderPolicy.candidate(
        verified, verifiedOrigin, nowElapsedMs(), zone()
    )

    fun tick() {
        if (!foreground || activity.isFinishing || activity.isDestroyed || nowElapsedMs() < promptAfter) return
        if (dialog?.isShowing == true || !canPresent()) return
        val reminder = candidate() ?: return
        if (!RenewalReminderPolicy.shouldShow(reminder, prefs.getString(reminder.accountKey, null))) return
        val created = AlertDialog.Builder(activity)
            .setTitle(reminder.title(english(), storeDistribution))
            .setMessage(reminder.message(english(), storeDistribution))
            .setNegativeButton(if (english()) "Later" else "稍后", null)
            .setPositiveButton(if (storeDistribution) if (english()) "Check account" else "查看账号权益" else if (english()) "Renew now" else "立即续费") { _, _ -> onAction() }
            .create()
        // The day is saved first, and nothing is shown if the commit fails, so a dialog never
        // appears without its record.
        if (!prefs.edit().putString(reminder.accountKey, reminder.day).commit()) return
        dialog = created
        displayed = reminder
        created.setOnDismissListener {
            // The identity check stops a late dismissal of a replaced dialog from clearing the
            // newer one's state.
            if (dialog === created) {
                dialog = null
                displayed = null
            }
        }
        // When show throws, the saved day is removed so that a later tick can try again the same
        // day.
        if (runCatching { created.show() }.isFailure) {
            dialog = null
            displayed = null
            prefs.edit().remove(reminder.accountKey).commit()
        }
    }
}
