/*
 * Holds a pairing code, payment link and expiry, all as strings.
 */
package com.garlaza.app

data class DevicePairing(
    val userCode: String,
    val paymentUrl: String,
    val expiresAt: String,
)
