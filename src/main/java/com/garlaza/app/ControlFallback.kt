/*
 * Runs primary and calls fallback only for a non-TLS IOException, not ApiFailure, on an
 * uninterrupted thread.
 */
package com.garlaza.app

import java.io.IOException
import javax.net.ssl.SSLException

internal object ControlFallback {
    fun <T> read(primary: () -> T, fallback: (() -> T)?): T = try {
        primary()
    } catch (error: Exception) {
        // An unwrapped IOException is its own cause, so it qualifies too.
        val cause = error.cause ?: error
        if (fallback != null && !Thread.currentThread().isInterrupted &&
            error !is ApiFailure &&
            error !is SSLException && cause !is SSLException &&
            cause is IOException
        ) fallback() else throw error
    }
}
