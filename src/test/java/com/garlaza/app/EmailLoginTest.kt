/*
 * Runs the email sign-in screen end to end. A blank address is rejected on the device, and a
 * padded, mixed-case address is normalized. A wrong code is rejected by the server, the code the
 * server mailed signs in, and the device ends up registered to an account that still has to pay.
 */
package com.garlaza.app

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmailLoginTest {
    @Test
    fun signsInWithEmailCodeAndRegistersThisDevice() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.prepare(app)
        val activity = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        // A blank address is rejected before any request is made.
        activity.field().setText("  ")
        activity.button("发送验证码").performClick()
        assert(activity.shows("请输入有效的邮箱地址"))

        activity.field().setText(" User@Example.com ")
        activity.button("发送验证码").performClick()
        // The verify button appears only after the code has been sent.
        waitFor { activity.views().any { it is android.widget.Button && it.text.startsWith("验证并登录") } }
        activity.field().setText("000000")
        activity.button("验证并登录").performClick()
        waitFor { activity.shows("验证码无效或已过期") }

        // The server's own code check rejected that guess; the code it mailed passes.
        activity.field().setText(StandIn.server.mailbox.getValue("user@example.com"))
        activity.button("验证并登录").performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val account = AppSettings(app).repository().account()
        assertEquals("user@example.com", account.email)
        // A new account starts in payment_required.
        assertEquals("payment_required", account.status)
    }
}
