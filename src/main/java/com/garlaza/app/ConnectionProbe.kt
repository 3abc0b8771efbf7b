/*
 * Checks whether HTTP traffic gets through by racing two requests for a 204 response and reporting
 * success as soon as one wins. Each check shares the executor and the active set with cancel() and
 * close(), which may run on other threads. A generation counter marks checks as stale: cancel()
 * bumps it, and every running attempt then sees its owner test fail. Results are written to
 * lastResults after the race, one label per target, in target order.
 */
package com.garlaza.app

import android.os.SystemClock
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

internal class ConnectionProbe(
    private val budgetMs: Long = 13_000,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) : AutoCloseable {
    private val executor: ThreadPoolExecutor = ioExecutor("vpn-probe", 8)
    /**
     * check() captures this value at its start, so any cancel() after that makes the check's owner
     * test false.
     */
    private val generation = AtomicInteger()
    /**
     * Holds connections from every check that are in flight, so cancel() can disconnect them from
     * another thread.
     */
    private val active: MutableSet<HttpURLConnection> = ConcurrentHashMap.newKeySet()

    @Volatile
    var lastResults: List<String> = emptyList()
        private set

    fun cancel() {
        generation.incrementAndGet()
        for (connection in active) IoCleanup.dispatch(connection::disconnect)
    }

    /**
     * Cancels first so that blocked requests are disconnected, then stops the executor; the probe
     * cannot run checks after this.
     */
    override fun close() {
        cancel()
        executor.shutdownNow()
    }

    fun check(
        stillCurrent: () -> Boolean,
        warmingTransport: Boolean = false,
        open: (String) -> HttpURLConnection,
    ): Boolean {
        // Cleared first so an early false return never leaves results from an earlier check.
        lastResults = emptyList()
        if (!stillCurrent()) return false
        // 本轮探测只在未完成、未被取消且调用方仍有效时继续。
        val raceGeneration = generation.get()
        val complete = AtomicBoolean(false)
        val opened = ConcurrentHashMap.newKeySet<HttpURLConnection>()
        // False once one target has succeeded, after any cancel(), or when the caller is no longer
        // current; it is tested before opening, after opening and before a success is reported.
        val owner = {
            !complete.get() && generation.get() == raceGeneration && stillCurrent()
        }
        val targets = listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204",
        )
        // 每个目标的结果标签，初始为 pending。
        val labels = AtomicReferenceArray(
            arrayOf("pending", "pending"),
        )

        // Removes the connection from both sets before disconnecting; if IoCleanup.dispatch
        // returns false, it disconnects inline and swallows any failure.
        fun release(connection: HttpURLConnection) {
            active.remove(connection)
            opened.remove(connection)
            if (!IoCleanup.dispatch(connection::disconnect)) {
                runCatching { connection.disconnect() }
            }
        }

        val attempt = attempt@{ index: Int ->
            val started = nowMs()
            // Runs at most two passes, and a second pass happens only after a qualifying failure
            // on the first.
            var warmingRetry = 0
            while (warmingRetry < 2) {
                var connection: HttpURLConnection? = null
                var retry = false
                try {
                    if (!owner()) return@attempt false
                    connection = open(targets[index])
                    opened += connection
                    active += connection
                    // 打开连接后、发起阻塞请求前再检查一次，覆盖取消尚未送达的时间窗口。
                    if (!owner()) return@attempt false
                    val timeout = if (warmingTransport) 12_000 else 6_000
                    connection.connectTimeout = timeout
                    connection.readTimeout = timeout
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("Connection", "close")
                    // Blocks until response or timeout; redirects are not followed, so a 3xx is
                    // labelled "http".
                    val success = connection.responseCode == 204
                    labels.set(index, if (success) "ok" else "http")
                    if (!success) return@attempt false
                    // A 204 still counts only if this check owns the race, so a cancel during the
                    // request yields false even though the label says "ok".
                    return@attempt owner()
                } catch (error: Exception) {
                    val kind = ConnectionDiagnostics.errorKind(error)
                    labels.set(
                        index,
                        if (kind in setOf("timeout", "dns", "tls", "network")) kind
                        else "other",
                    )
                    // For example, a dns failure at 1500 ms while warming sleeps 250 ms and tries
                    // once more; the same failure at 2100 ms, or any tls failure, does not retry.
                    retry = warmingTransport && warmingRetry == 0 &&
                        kind in setOf("dns", "network") &&
                        nowMs() - started < 2_000 &&
                        owner()
                } finally {
                    // Runs on every return path too, so no opened connection stays in the sets.
                    connection?.let(::release)
                }
                if (!retry) return@attempt false
                try {
                    Thread.sleep(250)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@attempt false
                }
                warmingRetry++
            }
            false
        }

        // onSuccess marks the check complete, so the other attempt stops at its next owner test,
        // and disconnects whatever it still has open.
        val ok = ProbeRace.firstSuccess(
            executor = executor,
            count = targets.size,
            timeoutMs = budgetMs,
            stillCurrent = owner,
            cancelConnections = {
                complete.set(true)
                for (connection in opened) IoCleanup.dispatch(connection::disconnect)
            },
            nowMs = nowMs,
            probe = attempt,
        )
        // A target still "pending" becomes "timeout" only when the race failed and this check was
        // neither cancelled nor superseded.
        lastResults = List(targets.size) { index ->
            val value = labels.get(index)
            if (!ok && value == "pending" && generation.get() == raceGeneration && stillCurrent())
                "timeout"
            else value
        }
        return ok
    }
}
