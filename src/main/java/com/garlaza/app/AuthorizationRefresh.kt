/*
 * Runs refresh every 30 seconds for one token at a time; ensure replaces the job on a new token,
 * and stop clears the owner and cancels it.
 */
package com.garlaza.app

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class AuthorizationRefresh(private val scheduler: ScheduledExecutorService) {
    private var owner: Int? = null
    private var task: ScheduledFuture<*>? = null

    @Synchronized
    fun ensure(token: Int, refresh: () -> Unit) {
        // Also true with no task, so a missing or ended job is rescheduled.
        if (owner != token || task?.isDone != false) {
            stop()
            owner = token
            task = scheduler.scheduleWithFixedDelay({ refreshIfOwner(token, refresh) }, 30, 30, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    fun stop() {
        owner = null
        task?.cancel(true)
        task = null
    }

    private fun refreshIfOwner(token: Int, refresh: () -> Unit) {
        if (synchronized(this) { owner == token }) refresh()
    }
}
