/*
 * Decides whether a start request should connect, from its action and stored flags.
 */
package com.garlaza.app

object VpnStartup {
    fun shouldConnect(action: String?, requestedOnBoot: Boolean, hasConsent: Boolean, hasConfig: Boolean): Boolean =
        hasConsent && hasConfig && when (action) {
            "com.garlaza.app.CONNECT", "android.net.VpnService" -> true
            // A null action defers to the boot preference.
            null -> requestedOnBoot
            else -> false
        }
}
