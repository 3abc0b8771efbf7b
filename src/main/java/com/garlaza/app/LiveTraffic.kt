/*
 * Holds the latest traffic reading and connection time in volatile fields so other threads see
 * updates.
 */
package com.garlaza.app

import java.util.Locale

internal object LiveTraffic {
    @Volatile var reading: TrafficReading = TrafficReading()
    @Volatile var connectionMs: Long = 0

    fun bytes(value: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var amount = value.coerceAtLeast(0).toDouble()
        var unit = 0
        // Negative values clamp to 0, and units stop at TB. For example, 1536 gives "1.5 KB" and
        // 500 gives "500 B".
        while (amount >= 1024.0 && unit < units.lastIndex) { amount /= 1024.0; unit++ }
        return String.format(Locale.ROOT, if (unit == 0) "%.0f %s" else "%.1f %s", amount, units[unit])
    }
}
