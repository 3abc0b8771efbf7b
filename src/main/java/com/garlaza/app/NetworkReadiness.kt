/*
 * Polls find until it returns a value, the timeout passes or stillCurrent turns false, with the
 * clock and pause passed in from outside.
 */
package com.garlaza.app

class NetworkReadiness<T>(
    private val clock: () -> Long,
    private val pause: (Long) -> Unit,
    private val timeoutMillis: Long = 8_000,
) {
    fun await(stillCurrent: () -> Boolean, find: () -> T?): T? {
        val deadline = clock() + timeoutMillis
        while (stillCurrent()) {
            val result = find()
            // A found result is dropped if stillCurrent turned false during find.
            if (result != null) return result.takeIf { stillCurrent() }
            // Retry in short steps until the deadline passes.
            val remaining = deadline - clock()
            if (remaining <= 0) return null
            // Waits at most 150 ms, less near the deadline; 90 ms remaining waits 90.
            pause(minOf(150, remaining))
        }
        return null
    }
}
