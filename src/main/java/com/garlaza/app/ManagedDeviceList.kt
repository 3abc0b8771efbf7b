package com.garlaza.app

/**
 * ManagedDeviceList 保存账户的设备列表与设备数量上限。
 */
data class ManagedDeviceList(
    val devices: List<ManagedDevice>,
    val limit: Int,
    val unlimited: Boolean = false,
)
