/*
 * Lists and removes devices on the account through authenticated HTTP calls, parsing each reply
 * with shared helpers.
 */
package com.garlaza.app

import org.json.JSONObject

internal class DeviceAccountApi(
    private val serviceUrl: String,
    private val deviceBearer: String,
    private val request: (String, String, String, JSONObject?) -> String = { url, method, bearer, body ->
        SafeHttp.request(url, method, bearer, body)
    },
) {
    // Construction fails before any request unless requireHttps accepts serviceUrl and the bearer
    // is 32 to 256 letters, digits, underscores or hyphens.
    init {
        requireHttps(serviceUrl)
        if (!"[A-Za-z0-9_-]{32,256}".toRegex().matches(deviceBearer)) {
            throw IllegalArgumentException("设备尚未登记")
        }
    }

    fun devices(): ManagedDeviceList = parseManagedDevices(
        JSONObject(
            request(
                "$serviceUrl/billing/device-account/devices", "GET", deviceBearer, null,
            ),
        ),
    )

    fun remove(device: ManagedDevice) {
        // Checked before the id goes into the URL path, so only 8 to 128 safe characters reach it.
        if (!"[a-zA-Z0-9_-]{8,128}".toRegex().matches(device.id)) {
            throw IllegalArgumentException("设备标识无效")
        }
        requireDeviceRemoval(
            JSONObject(
                request(
                    "$serviceUrl/billing/device-account/devices/${device.id}",
                    "DELETE", deviceBearer, null,
                ),
            ),
            device.id,
        )
    }
}
