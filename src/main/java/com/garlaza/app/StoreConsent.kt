/*
 * Stores and checks the user's data consent flag in the app settings store; accepting also clears
 * stored diagnostics state.
 */
package com.garlaza.app

import android.content.Context

object StoreConsent {
    /**
     * A missing key, or any failure while reading the store, counts as not accepted.
     */
    fun accepted(context: Context): Boolean = runCatching { AppSettings(context).store.read().optBoolean(KEY) }.getOrDefault(false)

    fun accept(context: Context) {
        AppSettings(context).store.update {
            it.put(KEY, true)
            it.remove("diagnostics_outbox")
            it.remove("diagnostics_enabled")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun paymentText(value: String, english: Boolean): String? = null

    private const val KEY = "data_consent_v2"
}
