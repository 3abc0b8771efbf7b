/*
 * Keeps the latest VpnSnapshot and delivers every published one to registered listeners on the
 * main thread.
 */
package com.garlaza.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object VpnState {
    @Volatile var value: VpnSnapshot = VpnSnapshot()
        private set

    private val callbacks = CopyOnWriteArrayList<(VpnSnapshot) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun observe(callback: (VpnSnapshot) -> Unit) {
        callbacks.add(callback)
        // Called at once on the caller's thread with the current value.
        callback(value)
    }

    fun remove(callback: (VpnSnapshot) -> Unit) {
        callbacks.remove(callback)
    }

    fun publish(state: VpnSnapshot) {
        value = state
        // Listeners later get this exact snapshot, even if value has changed since.
        main.post { callbacks.forEach { it(state) } }
    }
}
