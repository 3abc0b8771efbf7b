/*
 * Filters stored diagnostic entries down to one device's events whose timestamps are recent and
 * not far ahead, keeping at most the last hundred.
 */
package com.garlaza.app

import org.json.JSONArray
import org.json.JSONObject

object DiagnosticOutbox {
    private const val MAX_PENDING = 100
    private const val MAX_AGE_MILLIS = 7 * 24 * 60 * 60 * 1000L
    private const val MAX_FUTURE_MILLIS = 24 * 60 * 60 * 1000L

    fun pending(array: JSONArray?, device: String, now: Long): List<JSONObject> {
        // A null array gives an empty result, and non-object entries are skipped.
        val values = (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index) }
        return values.filter { item ->
            item.optString("device") == device &&
                item.optJSONObject("event")?.let { event ->
                    val occurredAt = event.optLong("occurred_at", 0)
                    // With now=1,000,000,000,000, events between 999,395,200,000 and
                    // 1,000,086,400,000 are kept, and a missing occurred_at reads as 0 and is
                    // dropped.
                    occurredAt >= now - MAX_AGE_MILLIS &&
                        occurredAt <= now + MAX_FUTURE_MILLIS
                } == true
        }.takeLast(MAX_PENDING)
    }
}
