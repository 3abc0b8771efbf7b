/*
 * Checks that connection diagnostics stay on the device until the user consents. An event recorded
 * before consent is never queued or sent. An event recorded after consent and registration, while
 * MainActivity is started, reaches the server classified and marked as foreground, and then leaves
 * the outbox.
 */
package com.garlaza.app

import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionDiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The test looks up an uploaded event by session id, reading the server's array under its
     * lock.
     */
    private fun sent(session: String) = synchronized(StandIn.server.diagnostics) {
        (0 until StandIn.server.diagnostics.length()).map { StandIn.server.diagnostics.getJSONObject(it) }
            .firstOrNull { it.getString("session_id") == session }
    }

    @Test
    fun eventsAreUploadedOnlyAfterConsent() {
        StandIn.prepare(app, consent = false)
        Device.online(app)
        ConnectionDiagnostics.record(app, "before-consent", "tunProbe", "failed", error = SocketTimeoutException())
        // The pause gives any background work time to run before the test checks that nothing was
        // queued.
        Thread.sleep(300)
        assertNull(AppSettings(app).store.read().optJSONArray("diagnostics_outbox"))

        StoreConsent.accept(app)
        AppSettings(app).ensureRegistered()
        // The launcher screen is started while the event is recorded.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ConnectionDiagnostics.record(app, "after-consent", "tunProbe", "failed", region = "JP", error = SocketTimeoutException())
        waitFor { sent("after-consent") != null }
        // A SocketTimeoutException is classified as "timeout".
        assertEquals("timeout", sent("after-consent")!!.getString("error_kind"))
        assertTrue(sent("after-consent")!!.getBoolean("foreground"))
        // The event refused before consent is not uploaded later either.
        assertNull(sent("before-consent"))
        // Accepted events leave the outbox.
        waitFor { AppSettings(app).store.read().optJSONArray("diagnostics_outbox")?.length() == 0 }
    }
}
