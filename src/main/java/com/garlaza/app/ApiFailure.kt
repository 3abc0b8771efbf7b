/*
 * Carries a failed API call's status, code, optional device list and retry-after seconds.
 */
package com.garlaza.app

internal class ApiFailure(
    val status: Int,
    val code: String,
    message: String,
    val devices: ManagedDeviceList? = null,
    val retryAfterSeconds: Int? = null
) : IllegalStateException(message)
