/*
 * Test helpers that wire the app to an in-process ControlServer and then drive it. They set the
 * server address and consent, and sign a device in through the same email-code API the app uses.
 * They can also mark the device's account paid and poll a condition while running the main looper.
 * Finally, they find views by walking an Activity's view tree.
 */
package com.garlaza.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.garlaza.app.server.ControlServer
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Shadows.shadowOf

/** Points the app at the control-server stand-in, which the JVM is told to trust. */
internal object StandIn {
    /**
     * The server is built on first use, and building it replaces the default HTTPS socket factory
     * so that later HttpsURLConnection calls accept this server. prepare reads server.base, so
     * prepare builds the server before any request is made.
     */
    val server: ControlServer by lazy {
        ControlServer().also { HttpsURLConnection.setDefaultSSLSocketFactory(it.clientContext().socketFactory) }
    }

    fun prepare(context: Context, consent: Boolean = true) {
        SecureStore(context).update { it.put("server_url", server.base) }
        if (consent) StoreConsent.accept(context)
    }

    /** Signs this device in with the code the stand-in mailed, and registers it to the account. */
    fun signIn(context: Context, email: String) {
        val api = EmailAccountApi(AppSettings(context))
        // sendCode's result goes to verify along with the code read from the server's mailbox.
        // getValue throws if nothing was mailed to that address.
        api.claim(api.verify(email, api.sendCode(email), server.mailbox.getValue(email)))
    }

    /** Test-only: marks the account of this device paid for a month. */
    fun pay(context: Context) {
        // The device must already be claimed. Otherwise first throws, or accountId!! does.
        val device = server.devices.values.first { it.id == AppSettings(context).deviceId() }
        // Sets paid_until to 30 days from the wall clock.
        server.accounts.getValue(device.accountId!!).paidUntil = java.time.Instant.now().plusSeconds(30L * 86_400)
    }
}

internal fun waitFor(condition: () -> Boolean) {
    // Polls every 20 ms for up to 20 s, running queued main-looper tasks between checks so that
    // posted work can finish. On timeout, check throws IllegalStateException.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Walks the tree depth-first, listing each parent before its children.
 */
internal fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

internal fun Activity.views() = window.decorView.tree()
/**
 * Takes the first button whose text starts with the label. field expects exactly one EditText on
 * screen.
 */
internal fun Activity.button(label: String) = views().filterIsInstance<Button>().first { it.text.startsWith(label) }
internal fun Activity.field() = views().filterIsInstance<EditText>().single()
internal fun Activity.shows(text: String) =
    views().any { it is android.widget.TextView && it.visibility == View.VISIBLE && it.text.contains(text) }
