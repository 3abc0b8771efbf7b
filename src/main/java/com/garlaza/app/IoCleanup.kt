/*
 * Runs cleanup actions on a shared executor of up to four threads. Each action's exceptions are
 * swallowed.
 */
package com.garlaza.app

import java.util.concurrent.RejectedExecutionException

internal object IoCleanup {
    private val executor = ioExecutor("vpn-io-cleanup", maximum = 4)
    /**
     * Returns false when the executor rejects the task.
     */
    fun dispatch(action: () -> Unit): Boolean = try {
        executor.execute { runCatching(action) }
        true
    } catch (_: RejectedExecutionException) {
        false
    }
}
