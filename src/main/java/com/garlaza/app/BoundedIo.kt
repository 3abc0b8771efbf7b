/*
 * Runs blocking actions on a bounded pool of daemon threads and enforces a deadline for each call,
 * cancelling the task and running the caller's cancel hook on timeout or interruption. Failures
 * inside the action are rethrown unwrapped.
 */
package com.garlaza.app

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.min

class BoundedIo(
    maximum: Int = 8,
    private val nowMs: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) }
) : AutoCloseable {
    private val executor = ioExecutor("vpn-control-io", maximum)

    fun <T> call(timeoutMs: Long, cancel: () -> Unit, action: () -> T): T {
        require(timeoutMs > 0)
        val deadline = nowMs() + timeoutMs
        val future = try {
            // With a SynchronousQueue and AbortPolicy, submit rejects when all maximum threads are
            // busy, and that is reported as a socket timeout.
            executor.submit(Callable(action))
        } catch (_: RejectedExecutionException) {
            throw SocketTimeoutException("Network workers unavailable")
        }
        return try {
            while (true) {
                val remaining = deadline - nowMs()
                if (remaining <= 0) throw TimeoutException()
                try {
                    // Waits in slices of at most 100 ms; with a 250 ms timeout the waits are 100,
                    // 100 and 50 ms.
                    val value = future.get(min(remaining, 100), TimeUnit.MILLISECONDS)
                    // A result that arrives after the deadline is still treated as a timeout.
                    if (nowMs() >= deadline) throw TimeoutException()
                    return value
                } catch (_: TimeoutException) {
                    // Keep polling until the deadline passes.
                }
            }
            @Suppress("UNREACHABLE_CODE")
            throw TimeoutException()
        } catch (_: TimeoutException) {
            future.cancel(true)
            cancel()
            throw SocketTimeoutException("Network request deadline exceeded")
        } catch (_: InterruptedException) {
            future.cancel(true)
            cancel()
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Network request cancelled")
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }
    }

    override fun close() {
        executor.shutdownNow()
    }
}

/**
 * No core threads, so idle workers exit after 30 seconds.
 */
fun ioExecutor(name: String, maximum: Int) = ThreadPoolExecutor(
    0,
    maximum,
    30,
    TimeUnit.SECONDS,
    SynchronousQueue(),
    { Thread(it, name).apply { isDaemon = true } },
    ThreadPoolExecutor.AbortPolicy()
)
