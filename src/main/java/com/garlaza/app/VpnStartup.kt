/*
 * Decides whether a start request should connect, from its action and stored flags.
 */
package com.garlaza.app

import android.net.VpnService

object VpnStartup {
    fun shouldConnect(action: String?, requestedOnBoot: Boolean, hasConsent: Boolean, hasConfig: Boolean): Boolean =
        hasConsent && hasConfig && when (action) {
            RegionVpnService.ACTION_CONNECT, VpnService.SERVICE_INTERFACE -> true
            // A null action defers to the boot preference.
            null -> requestedOnBoot
            else -> false
        }
}
