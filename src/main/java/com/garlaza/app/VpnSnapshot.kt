/*
 * Holds one VPN status value that VpnState publishes.
 */
package com.garlaza.app

data class VpnSnapshot(
    val state: String = "idle",
    val regionCode: String = "",
    val regionName: String = "",
    val message: String = "尚未连接",
    val startedAt: Long = 0L,
    val alwaysOn: Boolean = false
) {
    /**
     * Any other state string, including the default idle, counts as inactive.
     */
    val active: Boolean get() = state in setOf("connecting", "connected", "reconnecting", "disconnecting")
}
