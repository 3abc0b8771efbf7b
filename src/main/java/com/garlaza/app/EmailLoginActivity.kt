/*
 * Screen that runs email verification-code sign-in through an EmailAccountFlow. The flow works on
 * a single-thread executor and reports back through a main-looper Handler. Its callbacks decide
 * the outcome: a reset request shows the re-registration dialog, and otherwise the result is
 * RESULT_OK only if onSignedIn fired first. An update requirement returns RESULT_CANCELED
 * with EXTRA_UPDATE_REQUIRED set. onDestroy tears down the flow, then pending main-thread
 * messages, then the executor.
 */
package com.garlaza.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class EmailLoginActivity : Activity() {
    companion object {
        const val EXTRA_EMAIL = "email"
        const val EXTRA_REGISTRATION_INVALID = "registration_invalid"
        const val EXTRA_UPDATE_REQUIRED = "update_required"
    }

    /**
     * A single thread runs network tasks one at a time in submission order.
     */
    private val network = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var settings: AppSettings
    private lateinit var presenter: LoginAccountScreenPresenter
    private lateinit var flow: EmailAccountFlow
    private var english = false
    /**
     * Set only by onSignedIn. It is read when the flow finishes to choose the activity
     * result.
     */
    private var signedIn = false
    private var registrationInvalid = false
    /**
     * Payment text is looked up first, falling back to I18n.
     */
    private fun tr(value: String): String = StoreConsent.paymentText(value, english) ?: I18n.text(value, english)

    private fun stopVpn() {
        // STOP is sent only when VpnState reports an active tunnel.
        if (VpnState.value.active) startService(Intent(this, RegionVpnService::class.java).setAction(RegionVpnService.ACTION_STOP))
    }

    private fun showRegistrationReset() {
        presenter.show(
            AccountScreenSpec()
                .setTitle(tr("设备凭据失效"))
                .setMessage(tr("请重新登记设备后使用邮箱验证码登录"))
                .setPositiveButton(tr("重新登记并登录")) { _, _ ->
                    stopVpn(); settings.resetRegistration(); registrationInvalid = false; flow.open(intent.getStringExtra(EXTRA_EMAIL), true)
                }
                .setNegativeButton(tr("返回")) { _, _ -> finish() },
        ) { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Without consent the activity finishes before any lateinit field is set, which is why
            // onDestroy checks flow.isInitialized.
            if (!StoreConsent.accepted(this)) { finish(); return }
            settings = AppSettings(this)
            english = settings.isEnglish()
            presenter = LoginAccountScreenPresenter(this, english)
            registrationInvalid = intent.getBooleanExtra(EXTRA_REGISTRATION_INVALID, false)
            flow = EmailAccountFlow(
                this, settings, network, main, ::stopVpn,
                onClosed = { reset ->
                    if (reset) { registrationInvalid = true; showRegistrationReset() } else { setResult(if (signedIn) RESULT_OK else RESULT_CANCELED); finish() }
                },
                onUpdateRequired = { setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_UPDATE_REQUIRED, true)); finish() },
                tr = ::tr,
                presenter = presenter,
                onSignedIn = { signedIn = true },
            )
            // A flagged invalid registration starts at the reset dialog instead of the sign-in
            // flow.
            if (registrationInvalid) showRegistrationReset() else flow.open(intent.getStringExtra(EXTRA_EMAIL), true)
    }

    override fun onDestroy() {
            if (::flow.isInitialized) flow.destroy()
            // Drops every pending posted callback so none runs after destruction. shutdown then
            // refuses new tasks but lets a running one finish.
            main.removeCallbacksAndMessages(null)
            network.shutdown()
            super.onDestroy()
    }
}
