/*
 * An immutable snapshot of the cumulative totals, the rates and the sample time.
 */
package com.garlaza.app

data class TrafficReading(
    val upload: Long = 0,
    val download: Long = 0,
    val uploadRate: Long = 0,
    val downloadRate: Long = 0,
    val sampledAt: Long = 0,
)
