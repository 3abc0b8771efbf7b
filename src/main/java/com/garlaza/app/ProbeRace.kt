/*
 * Runs count probes at once and returns true as soon as any probe reports success before timeoutMs
 * ends while stillCurrent stays true. The caller waits in polls of at most 100 ms, so staleness
 * and the deadline are rechecked often. Whatever the result, the finally block calls
 * cancelConnections and interrupts all submitted probes.
 */
package com.garlaza.app

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

object ProbeRace {
    fun firstSuccess(
        executor: ExecutorService,
        count: Int,
        timeoutMs: Long,
        stillCurrent: () -> Boolean,
        cancelConnections: () -> Unit,
        nowMs: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
        probe: (Int) -> Boolean,
    ): Boolean {
        val completions = ExecutorCompletionService<Boolean>(executor)
        // Rejected submissions are skipped. If every one is rejected, pending starts at 0 and the
        // method returns false.
        val futures = (0 until count).mapNotNull { index ->
            try {
                completions.submit(Callable { probe(index) })
            } catch (_: RejectedExecutionException) {
                null
            }
        }
        val deadline = nowMs() + timeoutMs
        try {
            var pending = futures.size
            while (pending > 0 && stillCurrent()) {
                val remaining = deadline - nowMs()
                if (remaining <= 0) return false
                val done = completions.poll(
                    minOf(remaining, 100L),
                    TimeUnit.MILLISECONDS,
                ) ?: continue
                pending -= 1
                // A probe that throws counts as a failure. A success that arrives after the
                // deadline is ignored, and the next loop pass returns false.
                if (
                    runCatching(done::get).getOrDefault(false) &&
                    stillCurrent() &&
                    nowMs() < deadline
                ) return true
            }
            return false
        } finally {
            cancelConnections()
            futures.forEach { it.cancel(true) }
        }
    }
}
