/*
 * The launcher screen. It asks for data consent before anything is sent, registers the device,
 * restores the account and its regions, keeps the chosen region, connects and disconnects through
 * RegionVpnService, and opens sign-in, payment, background settings and app updates.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * The single worker thread runs every refresh in order and is shared with EmailAccountFlow, so
     * account requests from both never overlap; onDestroy shuts it down.
     */
    private val network = Executors.newSingleThreadExecutor()
    /**
     * Worker results come back to the UI thread through this handler, and the ticker runs on it;
     * onDestroy drops everything still queued.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var settings: AppSettings
    private lateinit var updater: AppUpdater
    private lateinit var reminder: RenewalReminderController
    private lateinit var accountFlow: EmailAccountFlow
    private lateinit var status: TextView
    private lateinit var traffic: TextView
    private lateinit var accountText: TextView
    private lateinit var connectButton: Button
    private lateinit var payButton: Button
    private lateinit var regionList: LinearLayout
    /**
     * The language flag is read once in onCreate; switching language saves the setting and
     * recreates the activity instead of changing it here.
     */
    private var english = false
    private var account: BillingAccount? = null
    private var regions: List<Region> = emptyList()
    /**
     * Once set by a refresh result or by a device-management reset, this flag stays set until a
     * sign-in result returns through REQUEST_LOGIN, and render shows the credential error ahead of
     * any account state.
     */
    private var registrationInvalid = false
    /**
     * The listener is kept in a field so onDestroy can pass VpnState.remove the same instance that
     * observe received.
     */
    private val stateListener: (VpnSnapshot) -> Unit = { render() }
    /**
     * The ticker posts itself again every second while the activity is started; onStop removes it,
     * so traffic and the reminder are updated only while the screen is visible.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val reading = LiveTraffic.reading
            traffic.text = "↑ ${LiveTraffic.bytes(reading.uploadRate)}/s  ↓ ${LiveTraffic.bytes(reading.downloadRate)}/s"
            reminder.tick()
            main.postDelayed(this, 1_000)
        }
    }

    /**
     * Payment texts from StoreConsent come first; I18n supplies every other text in the chosen
     * language.
     */
    fun tr(value: String): String = StoreConsent.paymentText(value, english) ?: I18n.text(value, english)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)
        english = settings.isEnglish()
        updater = AppUpdater(this, { english })
        // The reminder gets functions rather than values, so it reads the current URL and
        // language, and `!isFinishing` tells it whether the activity can still show anything.
        reminder = RenewalReminderController(this, settings::remoteUrl, { english }, { !isFinishing }, ::pay)
        // Device management for a signed-in account; a reset marks the registration invalid.
        accountFlow = EmailAccountFlow(this, settings, network, main, ::stopVpnForAccount, onClosed = { reset ->
            if (reset) registrationInvalid = true
            account = accountAfterManagement(account, settings.deviceId(), registrationInvalid)
            refresh()
        }, onUpdateRequired = ::appUpdateRequired, tr = ::tr)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = TextView(this).also(layout::addView)
        traffic = TextView(this).also(layout::addView)
        accountText = TextView(this).also(layout::addView)
        // Each call adds its button to the layout at once, so the order of the calls below is the
        // order of the buttons on screen.
        fun button(text: String, click: () -> Unit) = Button(this).apply {
            this.text = tr(text)
            setOnClickListener { click() }
            layout.addView(this)
        }
        connectButton = button("一键连接", ::toggleVpn)
        button("我的账户", ::openAccount)
        payButton = button("登录官网付款", ::pay)
        button("刷新", ::refresh)
        // This label is not passed through tr, because it names the language to switch to.
        button(if (english) "中文" else "English") { settings.setEnglish(!english); recreate() }
        button("后台连接设置") { BackgroundConnectionSettings.show(this, english) }
        button(if (english) "Check for updates" else "检查更新") { updater.check() }
        layout.addView(TextView(this).apply { text = tr("选择地区") })
        regionList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(regionList)
        setContentView(ScrollView(this).apply { addView(layout) })
        // The activity observes VPN state before the first refresh, so a tunnel that changes state
        // while the account loads still re-renders the screen.
        VpnState.observe(stateListener)
        // Without stored consent, no request is sent; the dialog's continue button starts the
        // first refresh.
        if (StoreConsent.accepted(this)) refresh() else askConsent()
    }

    override fun onStart() {
        super.onStart()
        // Diagnostic events recorded while the screen is started carry the foreground flag, which
        // ConnectionDiagnosticsTest checks.
        ConnectionDiagnostics.foreground = true
        updater.onStart()
        reminder.onStart()
        // An account that is already loaded is reported to the reminder again when the screen
        // returns.
        account?.let(reminder::accountVerified)
        main.post(ticker)
    }

    override fun onStop() {
        main.removeCallbacks(ticker)
        reminder.onStop()
        updater.onStop()
        ConnectionDiagnostics.foreground = false
        super.onStop()
    }

    override fun onDestroy() {
        VpnState.remove(stateListener)
        accountFlow.destroy()
        reminder.destroy()
        updater.destroy()
        // Removing the pending posts and shutting down the worker lets a queued task finish, but
        // its result is dropped by the isDestroyed check in refresh.
        main.removeCallbacksAndMessages(null)
        network.shutdown()
        super.onDestroy()
    }

    private fun askConsent() {
        // The dialog cannot be dismissed, so the user must either accept (which stores consent and
        // refreshes) or close the activity.
        AlertDialog.Builder(this)
            .setTitle(tr("闪电VPN"))
            .setMessage(if (english) "To register this device and connect, the app sends a device identifier, your email and connection diagnostics to the service." else "登记本机并连接时，应用会向服务发送设备标识、邮箱与连接诊断信息。")
            .setCancelable(false)
            .setPositiveButton(tr("继续")) { _, _ -> StoreConsent.accept(this); refresh() }
            .setNegativeButton(tr("关闭")) { _, _ -> finish() }
            .show()
    }

    /** Registers the device when needed, then reads the account and, when it permits, the regions. */
    private fun refresh() {
        // Every path into refresh checks consent again, so a button press cannot send data before
        // the user accepts.
        if (!StoreConsent.accepted(this)) return askConsent()
        accountText.text = tr("正在恢复账号信息…")
        reminder.verificationStarted()
        // The current account and regions are copied on the UI thread before the worker starts, so
        // the worker never reads fields the UI may change.
        val previous = account
        val previousRegions = regions
        network.execute {
            // Any failure in registration or restore keeps the previous account and regions and
            // carries the error on to render.
            val result = runCatching {
                settings.ensureRegistered()
                val repository = settings.repository()
                // The callback runs on the worker, so it posts to the UI thread before it reaches
                // the reminder.
                restoreAccount(previous, previousRegions, repository::account, repository::refresh, SystemClock::elapsedRealtime) {
                    main.post { reminder.accountVerified(it) }
                }
            }.getOrElse { AccountRefreshResult(previous, previousRegions, error = it) }
            main.post {
                // The activity may have been destroyed while the request ran; in that case no view
                // is touched.
                if (isDestroyed) return@post
                account = result.account
                // The regions are ordered by nested comparators, with "auto" as the priority list;
                // MainActivityTest expects Japan at 40 ms before Singapore at 60 ms.
                regions = result.regions.sortedWith(RegionNameComparator(RegionPriorityComparator(RegionLatencyComparator(), listOf("auto"))))
                if (result.registrationInvalid) registrationInvalid = true
                if (result.account == null) reminder.verificationFailed()
                val error = result.error
                // A forced-update error both opens the updater's required-update flow and is shown
                // as text.
                if (error is ApiFailure && error.code == "APP_UPDATE_REQUIRED") appUpdateRequired()
                render(error?.let(::clientErrorMessage))
            }
        }
    }

    private fun render(error: String? = null) {
        val state = VpnState.value
        status.text = tr(state.message) + if (state.regionName.isNotBlank()) " · ${I18n.region(state.regionCode, state.regionName, english)}" else ""
        connectButton.text = tr(if (state.active) "断开连接" else "一键连接")
        val current = account
        // listOfNotNull skips the missing lines. For example, an active account paid until X, with
        // an email and no hint or error, shows "订阅已生效 · X" and then the email.
        accountText.text = listOfNotNull(
            when {
                registrationInvalid -> tr("设备凭据失效")
                current == null -> null
                !current.emailBound -> tr("尚未登录邮箱账号")
                current.status == "active" -> tr("订阅已生效") + (current.paidUntil?.let { " · $it" } ?: "")
                current.status == "expired" -> tr("订阅已到期")
                else -> tr("等待付款")
            },
            current?.email,
            reminder.hint(),
            error,
        ).joinToString("\n")
        // The button needs both a payment URL and an email; pay() also returns early when the URL
        // is missing.
        payButton.isEnabled = current?.paymentUrl != null && current.email != null
        // The region buttons are rebuilt on every render, so the check mark and latencies always
        // match the current settings.
        regionList.removeAllViews()
        val selected = settings.selectedRegion()
        (listOf(Region("auto", "自动选择", 0)) + regions).forEach { region ->
            regionList.addView(Button(this).apply {
                // A region with no latency gets no suffix; 40 gives " · 40 ms".
                val latency = region.latencyMs?.let { " · $it ms" } ?: ""
                text = I18n.region(region.code, tr(region.name), english) + latency + if (region.code == selected) "  ✓" else ""
                setOnClickListener {
                    // The region cannot change while a tunnel is active, because the running
                    // service was started with the old region.
                    if (VpnState.value.active) return@setOnClickListener render(tr("请先断开连接再更换地区"))
                    settings.setSelectedRegion(region.code)
                    render()
                }
            })
        }
    }

    private fun toggleVpn() {
        if (VpnState.value.active) return stopVpnForAccount()
        // prepare returns null once the user has granted VPN permission; otherwise the system
        // dialog's answer comes back as REQUEST_VPN.
        val permission = VpnService.prepare(this)
        if (permission != null) startActivityForResult(permission, REQUEST_VPN) else startVpn()
    }

    private fun startVpn() {
        // The region is read when the connection starts, so a selection made later does not affect
        // a running tunnel.
        startForegroundService(
            Intent(this, RegionVpnService::class.java)
                .setAction(RegionVpnService.ACTION_CONNECT)
                .putExtra(RegionVpnService.EXTRA_REGION, settings.selectedRegion()),
        )
    }

    fun stopVpnForAccount() {
        // The stop action is sent only while a tunnel is active; EmailAccountFlow also calls this
        // before it changes the account.
        if (VpnState.value.active) startService(Intent(this, RegionVpnService::class.java).setAction(RegionVpnService.ACTION_STOP))
    }

    fun appUpdateRequired() = updater.requireUpdate()

    private fun openAccount() {
        // The action is RESTORE, which refreshes, or MANAGE, which opens device management; any
        // other action opens sign-in, flagged when the action is REGISTER.
        val action = accountEntryAction(account, registrationInvalid)
        if (action == AccountEntryAction.RESTORE) return refresh()
        if (action == AccountEntryAction.MANAGE) return accountFlow.open(account?.email, false)
        startActivityForResult(
            Intent(this, EmailLoginActivity::class.java)
                .putExtra(EmailLoginActivity.EXTRA_EMAIL, account?.email)
                .putExtra(EmailLoginActivity.EXTRA_REGISTRATION_INVALID, action == AccountEntryAction.REGISTER),
            REQUEST_LOGIN,
        )
    }

    private fun pay() {
        val current = account ?: return
        val url = current.paymentUrl ?: return
        showWalletPaymentChooser(settings.remoteUrl(), url, current.email.orEmpty(), english) { reminder.postpone() }
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The updater sees every result before the request codes of this activity are checked.
        updater.onActivityResult(requestCode, resultCode)
        when (requestCode) {
            // If the user denies the system request, no service is started and a hint is shown
            // instead.
            REQUEST_VPN -> if (resultCode == RESULT_OK) startVpn() else render(tr("需要同意系统 VPN 连接请求才能连接"))
            REQUEST_LOGIN -> {
                if (data?.getBooleanExtra(EmailLoginActivity.EXTRA_UPDATE_REQUIRED, false) == true) appUpdateRequired()
                // A registration reset replaces the device, which ends the running tunnel.
                val kept = accountAfterManagement(account, settings.deviceId(), false)
                if (kept == null) stopVpnForAccount()
                registrationInvalid = false
                account = kept
                refresh()
            }
        }
    }

    private companion object {
        const val REQUEST_VPN = 1
        const val REQUEST_LOGIN = 2
    }
}
