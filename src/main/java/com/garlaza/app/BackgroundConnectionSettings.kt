/*
 * Shows a dialog, in English or Chinese, reporting whether the app is exempt from battery
 * optimization and explaining background limits, with three buttons that each open a system
 * settings screen. open falls back to this app's details screen when a settings screen cannot be
 * started, and shows a toast if that also fails.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

object BackgroundConnectionSettings {
    fun show(activity: Activity, english: Boolean) {
        // The non-null assertion throws if the system returns no power service.
        val power = activity.getSystemService(PowerManager::class.java)!!
        // True only when this package is exempt from battery optimization; read once, so the text
        // stays fixed while the dialog is open.
        val exempt = power.isIgnoringBatteryOptimizations(activity.packageName)
        val status = if (english) "Battery optimization: ${if (exempt) "unrestricted" else "still enabled"}"
            else "电池优化：${if (exempt) "已设为不优化" else "当前仍受优化限制"}"
        val message = if (english) {
            "$status\n\nThe VPN keeps a foreground notification and retries interrupted connections. Android still controls background activity.\n\nFor Huawei / Honor: App launch → turn off Manage automatically → allow Auto-launch, Secondary launch and Run in background. You can also lock the app in Recent apps.\n\nIn Battery optimization, choose fast VPN and Don't optimize. In VPN settings, enable Always-on VPN for system-managed restarts. These settings may use more battery and must be confirmed on this phone."
        } else {
            "$status\n\n连接时会保持前台通知，网络中断后自动重试；系统仍可能限制后台活动。\n\n华为 / 荣耀：应用启动管理 → 关闭自动管理 → 允许自启动、关联启动和后台活动；也可在最近任务中锁定闪电VPN。\n\n电池优化中，将闪电VPN设为“不允许优化”；VPN设置中可开启“始终开启VPN”，让系统负责唤起。请按需要在本机确认，可能增加耗电。"
        }
        AlertDialog.Builder(activity)
            .setTitle(if (english) "Keep your connection running" else "保持后台连接")
            .setMessage(message)
            .setPositiveButton(if (english) "Battery settings" else "电池优化设置") { _, _ ->
                open(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, english)
            }
            .setNeutralButton(if (english) "Always-on VPN" else "始终开启VPN") { _, _ ->
                open(activity, Settings.ACTION_VPN_SETTINGS, english)
            }
            .setNegativeButton(if (english) "App settings" else "应用后台设置") { _, _ ->
                open(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, english)
            }
            .show()
    }

    fun open(activity: Activity, action: String, english: Boolean) {
        val intent = Intent(action)
        if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
            // The app details screen needs a package URI to know which app to show; the other
            // actions take none.
            intent.data = Uri.parse("package:${activity.packageName}")
        }
        runCatching { activity.startActivity(intent) }.onFailure {
            // Any other action that fails to start is retried as the app details screen, so the
            // recursion goes at most one level before the toast branch.
            if (action != Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                open(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, english)
            } else {
                Toast.makeText(
                    activity,
                    if (english) "Open this app's settings manually." else "请在手机设置中打开闪电VPN的应用设置。",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
