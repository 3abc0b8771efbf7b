/*
 * Counts consecutive failed checks within an epoch; reset starts a new epoch and clears the count,
 * and a pass resets the count to zero.
 */
package com.garlaza.app

/**
 * NetworkHealth 按纪元记录连续的网络检测失败次数。
 */
class NetworkHealth {
    private var epoch = 0L
    private var failures = 0

    @Synchronized
    fun snapshot(): Long = epoch

    @Synchronized
    fun isCurrent(token: Long): Boolean = token == epoch

    @Synchronized
    fun reset() {
        epoch += 1
        failures = 0
    }

    @Synchronized
    fun failureCount(): Int = failures

    @Synchronized
    fun record(token: Long, passed: Boolean): Int? {
        // A token taken before the last reset is stale, so its result is dropped and null is
        // returned.
        if (token != epoch) return null
        failures = if (passed) 0 else failures + 1
        return failures
    }
}
