package com.garlaza.app

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VpnRecovery(private val scheduler: ScheduledExecutorService) {
    private var epoch = 0
    private var failures = 0
    private var task: ScheduledFuture<*>? = null
    private var pending: (() -> Unit)? = null

    @Synchronized
    fun schedule(stillCurrent: () -> Boolean, reconnect: () -> Unit): Long {
        cancel()
        val currentEpoch = epoch
        val delay = when (failures++) {
            0 -> 15L
            1 -> 30L
            else -> 60L
        }
        val run = {
            val call = synchronized(this) {
                if (epoch == currentEpoch && pending != null) {
                    pending = null
                    true
                } else false
            }
            if (call && stillCurrent()) reconnect()
        }
        pending = run
        task = scheduler.schedule(Runnable { run() }, delay, TimeUnit.SECONDS)
        return delay
    }

    @Synchronized fun networkAvailable() { pending?.let { task?.cancel(false); task = scheduler.schedule(Runnable { it() }, 1, TimeUnit.SECONDS) } }
    @Synchronized fun cancel() { epoch += 1; task?.cancel(false); task = null; pending = null }
    @Synchronized fun reset() { cancel(); failures = 0 }
}
