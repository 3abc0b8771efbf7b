/*
 * Holds the id, device id, name, platform and creation time of one device.
 */
package com.garlaza.app

data class ManagedDevice(
    val id: String,
    val deviceId: String,
    val name: String,
    val platform: String,
    val createdAt: String,
)
