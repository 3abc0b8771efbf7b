/*
 * Drives MainActivity through its main flows against the test server. The first test goes from the
 * consent dialog through registration, sign-in and payment to the sorted region list, region
 * selection, the VPN permission request and service start, and the switch to English. The second
 * signs two devices in to one account and removes first the other device and then the local one
 * from the device-management dialog.
 */
package com.garlaza.app

import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun consentRegistersThenPaidAccountListsRegionsToPick() {
        StandIn.prepare(app, consent = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val consent = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Nothing is sent before consent.
        assertEquals("", AppSettings(app).deviceToken())
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { controller.get().shows("尚未登录邮箱账号") }
        assertTrue(AppSettings(app).deviceToken().isNotBlank())
        // Region buttons appear only once the account is paid.
        assertFalse(controller.get().views().any { it is android.widget.Button && it.text.startsWith("新加坡") })
        // Without an email account, "我的账户" opens sign-in.
        controller.get().button("我的账户").performClick()
        val login = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(EmailLoginActivity::class.java.name, login.component!!.className)

        // The account is signed in and paid on the server, and the refresh button then loads the
        // new state.
        StandIn.signIn(app, "main@example.com")
        StandIn.pay(app)
        controller.get().button("刷新").performClick()
        waitFor { controller.get().shows("订阅已生效") }
        // Regions come sorted by latency: Japan (40 ms) before Singapore and the United States.
        val regions = controller.get().views().filterIsInstance<android.widget.Button>().map { it.text.toString() }
        assertTrue(regions.indexOf("日本 · 40 ms") < regions.indexOf("新加坡 · 60 ms"))
        // Selecting a region only stores its code; connecting sends that code.
        controller.get().button("新加坡").performClick()
        assertEquals("SG", AppSettings(app).selectedRegion())
        // Connecting first asks Android for the VPN permission, then starts the service.
        controller.get().button("一键连接").performClick()
        // The first connect asks Android for permission and does not start the service.
        assertNotNull(shadowOf(controller.get()).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
        // A null prepare result stands for permission already granted, so the next click starts
        // the service directly.
        ShadowVpnService.setPrepareResult(null)
        controller.get().button("一键连接").performClick()
        val connect = shadowOf(app).nextStartedService
        assertEquals(RegionVpnService.ACTION_CONNECT, connect.action)
        assertEquals("SG", connect.getStringExtra(RegionVpnService.EXTRA_REGION))

        // Switching language recreates the activity, so the labels are searched again in English.
        controller.get().button("English").performClick()
        waitFor { controller.get().shows("Subscription active") }
        assertTrue(AppSettings(app).isEnglish())
        controller.get().button("Open website to pay").performClick()
        assertTrue((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).isShowing)
    }

    /**
     * Only buttons that are shown in the latest dialog's view tree count.
     */
    private fun dialogButtons() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView.tree()
        .filterIsInstance<android.widget.Button>().filter { it.isShown }

    @Test
    fun signedInAccountListsItsPhonesAndRemovesThem() {
        StandIn.prepare(app)
        // Another phone signs in to the account, then this one does.
        StandIn.signIn(app, "two@example.com")
        val other = AppSettings(app).deviceId()
        // The reset gives this phone a new device id, so the same account ends up with two
        // devices.
        AppSettings(app).resetRegistration()
        StandIn.signIn(app, "two@example.com")
        val local = AppSettings(app).deviceId()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().shows("two@example.com") }

        controller.get().button("我的账户").performClick()
        waitFor { dialogButtons().count { it.text.contains("移除设备") } == 2 }
        // The test removes the other phone first, leaving the local one listed.
        dialogButtons().first { it.text.contains("移除设备") && !it.text.contains("本机") }.performClick()
        dialogButtons().first { it.text == "确认移除" }.performClick()
        waitFor { dialogButtons().count { it.text.contains("移除设备") } == 1 }
        // Removal is checked on the server: the other device no longer has an account.
        assertNull(StandIn.server.devices.values.first { it.id == other }.accountId)

        dialogButtons().first { it.text.contains("本机") }.performClick()
        // Removing the local device is confirmed as signing this phone out.
        assertEquals("退出本机账号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        dialogButtons().first { it.text == "确认移除" }.performClick()
        // After that, the screen shows the not-signed-in state, and the server has cleared the
        // local device's account.
        waitFor { controller.get().shows("尚未登录邮箱账号") }
        assertNull(StandIn.server.devices.values.first { it.id == local }.accountId)
    }
}
