/*
 * Runs the account dialogs: email entry, one-time code check, then either registering this device
 * or listing and removing the account's devices. Each screen replaces the previous one through the
 * presenter. Every network call goes through perform, which runs the work on the executor and
 * posts the result to the main handler. The result is dropped if the flow was closed or reopened
 * in the meantime. The generation counter, the busy flag and isOpen work together to block stale
 * callbacks and double submits; open starts a run, and destroy or finish end it.
 */
package com.garlaza.app

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService

/**
 * tr is applied to the user-facing strings. onClosed receives true only from handle, when the
 * server reports ACCOUNT_DELETED or INVALID_ACCESS_CODE; every other close passes false.
 */
internal class EmailAccountFlow(
    private val activity: Activity,
    private val settings: AppSettings,
    private val network: ExecutorService,
    private val main: Handler,
    private val stopVpn: () -> Unit,
    private val onClosed: (Boolean) -> Unit,
    private val onUpdateRequired: () -> Unit = {},
    private val tr: (String) -> String,
    private val presenter: AccountScreenPresenter = DialogAccountScreenPresenter(activity),
    private val onSignedIn: () -> Unit = {},
) {
    private val api = EmailAccountApi(settings)
    // Incremented by every open and destroy. Async callbacks and countdown loops capture it and do
    // nothing once it has changed.
    private var generation = 0
    private var session: EmailSession? = null
    // True while this device still has to be registered after verification. handle also sets it
    // when the server asks for a fresh email login.
    private var pendingClaim = false
    // When true, device calls use the stored device token instead of an email session.
    private var deviceManagement = false
    private var email = ""
    // An elapsedRealtime timestamp in milliseconds; resending stays disabled until the clock
    // reaches it, and wall-clock changes do not move it.
    private var resendAt = 0L
    // True while a perform request is in flight; click handlers check it to reject double submits.
    private var busy = false
    var isOpen = false
        private set
    private var dialog: AccountScreenHandle? = null

    fun open(currentEmail: String?, claimDevice: Boolean) {
        if (isOpen) return
        stopVpn()
        generation += 1
        isOpen = true
        busy = false
        session = null
        pendingClaim = claimDevice
        email = currentEmail.orEmpty()
        resendAt = 0
        deviceManagement = !claimDevice && !currentEmail.isNullOrBlank()
        if (deviceManagement) {
            replace(AccountScreenSpec().setTitle(tr("账户与设备")).setMessage(tr("正在恢复账号信息…")).setNegativeButton(tr("关闭")) { _, _ -> finish(false) })
            loadDevices()
        } else showEmail()
    }

    // Does not call onClosed. Bumping generation makes pending perform callbacks and countdown
    // loops drop out.
    fun destroy() {
        generation += 1
        session = null
        deviceManagement = false
        busy = false
        isOpen = false
        dialog?.dismiss()
        dialog = null
    }

    // Stops the VPN, tears the flow down, then reports the outcome to onClosed.
    private fun finish(invalidDevice: Boolean) {
        stopVpn()
        destroy()
        onClosed(invalidDevice)
    }

    private fun body() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // Converts 24dp to pixels; at density 2.0 the sides get 48 px and the top gets 24 px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, 0)
    }

    private fun note(text: String) = TextView(activity).apply {
        this.text = tr(text)
        textSize = 14f
        setPadding(0, 8, 0, 12)
    }

    // Dismisses the current screen before showing the new one, so only one handle is kept in
    // dialog. The countdown compares against that handle.
    private fun replace(spec: AccountScreenSpec): AccountScreenHandle {
        dialog?.dismiss()
        val handle = presenter.show(spec) { finish(false) }
        dialog = handle
        return handle
    }

    private fun showEmail() {
        val layout = body()
        layout.addView(note("首次验证邮箱即自动注册，已有账号直接登录，无需设置密码。普通账号最多登记 2 台 VPN 设备。"))
        val input = EditText(activity).apply {
            hint = tr("邮箱地址")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            setText(email)
            // Keeps the typed text out of saved view state.
            isSaveEnabled = false
            filters = arrayOf(InputFilter.LengthFilter(254))
        }
        layout.addView(input)
        val screen = replace(
            AccountScreenSpec().setTitle(tr("邮箱验证码登录 / 注册")).setView(layout)
            .setNegativeButton(tr("取消")) { _, _ -> finish(false) }
            .setPositiveButton(tr("发送验证码"), null)
        )
        screen.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (busy) return@setOnClickListener
            // If normalizeEmail throws, the error is shown through notify and no request is sent.
            runCatching { normalizeEmail(input.text.toString()) }
                .onSuccess { validEmail ->
                    email = validEmail
                    perform({ api.sendCode(validEmail) }) { result ->
                        result.onSuccess { challenge ->
                            resendAt = SystemClock.elapsedRealtime() + challenge.resendAfter * 1_000L
                            showCode(challenge)
                        }.onFailure { handle(it) }
                    }
                }
                .onFailure { notify(it) }
        }
    }

    private fun showCode(challenge: EmailChallenge) {
        val layout = body()
        layout.addView(note(email))
        layout.addView(note("输入邮件中的 6 位验证码完成登录；首次验证成功即创建账号。"))
        val input = EditText(activity).apply {
            hint = tr("6 位验证码")
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(6))
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        layout.addView(input)
        val screen = replace(
            AccountScreenSpec().setTitle(tr("验证邮箱")).setView(layout)
            .setNegativeButton(tr("取消")) { _, _ -> input.text.clear(); finish(false) }
            .setNeutralButton(tr("重新发送"), null).setPositiveButton(tr("验证并登录"), null)
        )
        // Captured so the countdown stops after a reopen or destroy.
        val expected = generation
        val resend = screen.getButton(DialogInterface.BUTTON_NEUTRAL)
        val countdown = object : Runnable {
            override fun run() {
                // The loop also stops once this screen has been replaced. Without this, each new
                // showCode would leave an extra loop running.
                if (!isOpen || generation != expected || dialog != screen) return
                // Rounds up to whole seconds; 1 500 ms remaining gives (1500+999)/1000 = 2, and
                // any past time gives 0.
                val seconds = ((resendAt - SystemClock.elapsedRealtime() + 999) / 1_000).coerceAtLeast(0)
                resend.text = if (seconds > 0) tr("重新发送") + " (${seconds}s)" else tr("重新发送")
                // Resend stays disabled while a request is running or the cooldown lasts.
                resend.isEnabled = !busy && seconds == 0L
                main.postDelayed(this, 1_000)
            }
        }
        // Runs once right away so the label is correct before the first one-second tick.
        countdown.run()
        resend.setOnClickListener {
            // Checks again here, because a click can arrive between two countdown ticks.
            if (!busy && SystemClock.elapsedRealtime() >= resendAt) {
                perform({ api.sendCode(email) }) { result ->
                    result.onSuccess { next ->
                        resendAt = SystemClock.elapsedRealtime() + next.resendAfter * 1_000L
                        // Shows a new screen with the new challenge; the old countdown ends
                        // because dialog no longer equals its screen.
                        showCode(next)
                    }.onFailure { error ->
                        // Honour the server's cooldown so the countdown reflects it.
                        (error as? ApiFailure)?.retryAfterSeconds?.let { seconds ->
                            resendAt = SystemClock.elapsedRealtime() + seconds * 1_000L
                        }
                        // Runs after resendAt is updated, so the countdown shows the server's
                        // cooldown.
                        handle(error)
                    }
                }
            }
        }
        screen.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (busy) return@setOnClickListener
            runCatching { requireEmailCode(input.text.toString()) }
                .onSuccess { code ->
                    input.text.clear()
                    perform({ api.verify(email, challenge, code) }) { result ->
                        result.onSuccess { verified ->
                            session = verified
                            // After verification, a pending claim registers this device; otherwise
                            // the account's devices are listed.
                            if (pendingClaim) claim() else loadDevices()
                        }.onFailure { handle(it) }
                    }
                }
                .onFailure { notify(it) }
        }
    }

    private fun claim() {
        // Without a session there is nothing to claim with, so the flow goes back to the email
        // screen.
        val current = session ?: return showEmail()
        perform({ api.claim(current) }) { result ->
            result.onSuccess {
                pendingClaim = false
                onSignedIn()
                finish(false)
            }.onFailure { error ->
                if (error is ApiFailure && error.code == "DEVICE_LIMIT_REACHED") {
                    val devices = error.devices
                    if (devices != null) showDevices(devices) else loadDevices()
                } else {
                    managementFailure(error)
                }
            }
        }
    }

    // Device management lists devices with the stored device token; otherwise the email session is
    // required.
    private fun loadDevices() {
        if (deviceManagement) {
            perform({ DeviceAccountApi(settings.remoteUrl(), settings.deviceToken()).devices() }) { result ->
                result.onSuccess { showDevices(it) }.onFailure { managementFailure(it) }
            }
            return
        }
        val active = session ?: return showEmail()
        perform({ api.devices(active) }) { result ->
            result.onSuccess { showDevices(it) }.onFailure { managementFailure(it) }
        }
    }

    // Update and session-level errors go to their own handlers. Any other error shows a retry
    // screen that repeats claim or loadDevices, depending on pendingClaim.
    private fun managementFailure(error: Throwable) {
        if (requireUpdate(error)) return
        // These codes mean the session or device is no longer valid, so handle decides whether to
        // close the flow or ask for the email again.
        if (error is ApiFailure && error.code in setOf("EMAIL_LOGIN_REQUIRED", "INVALID_ACCESS_CODE", "ACCOUNT_DELETED")) {
            handle(error)
            return
        }
        val screen = replace(
            AccountScreenSpec().setTitle(tr("账户与设备")).setMessage(tr(clientErrorMessage(error)))
            .setNegativeButton(tr("关闭")) { _, _ -> finish(false) }
            .setPositiveButton(tr("重试"), null)
        )
        screen.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (!busy) {
                if (pendingClaim) claim() else loadDevices()
            }
        }
    }

    private fun showDevices(list: ManagedDeviceList) {
        val layout = body()
        // Falls back to the typed email when listing through the device token, where session is
        // null.
        layout.addView(note(session?.email ?: email))
        layout.addView(note(
            when {
                list.unlimited -> "此账号不限设备数量。移除设备会使其 VPN 凭据失效。"
                pendingClaim -> "每个账号最多 2 台设备。请选择要移除的设备，再点击登记本机。不会自动移除任何设备。"
                else -> "移除设备会使其 VPN 凭据失效。移除本机即退出本机账号，之后需重新登记和验证邮箱。"
            }
        ))
        // Each device becomes a button that opens the removal confirmation; this device is marked
        // as local.
        list.devices.forEach { item ->
            val local = item.deviceId == settings.deviceId()
            val button = Button(activity).apply {
                isAllCaps = false
                text = "${item.name} · ${item.platform}" + (if (local) " · ${tr("本机")}" else "") + "\n${tr("移除设备")}"
            }
            button.setOnClickListener { confirmRemoval(item) }
            layout.addView(button)
        }
        if (list.devices.isEmpty()) layout.addView(note("账号尚未登记 VPN 设备"))
        val spec = AccountScreenSpec().setTitle(tr("账户与设备")).setView(layout)
            .setNegativeButton(tr("关闭")) { _, _ -> finish(false) }
        if (pendingClaim) spec.setPositiveButton(tr("登记本机"), null)
        val screen = replace(spec)
        if (pendingClaim) {
            val claimButton = screen.getButton(DialogInterface.BUTTON_POSITIVE)
            // The button is disabled at the limit; with limit 2 and 2 devices it stays off until
            // one is removed.
            claimButton.isEnabled = list.unlimited || list.devices.size < list.limit
            claimButton.setOnClickListener { if (!busy) claim() }
        }
    }

    private fun confirmRemoval(device: ManagedDevice) {
        if (busy) return
        val local = device.deviceId == settings.deviceId()
        val screen = replace(
            AccountScreenSpec()
            .setTitle(tr(if (local) "退出本机账号" else "移除设备"))
            .setMessage("${device.name}\n${tr("该设备将停止获得 VPN 使用权限。此操作需要重新验证邮箱才能登记回来。")}")
            .setNegativeButton(tr("返回"), null)
            .setPositiveButton(tr("确认移除"), null)
        )
        // Going back reloads the list instead of closing the dialog.
        screen.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { if (!busy) loadDevices() }
        screen.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (busy) return@setOnClickListener
            val current = session
            // State is captured before the async call, so the work uses the values from the time
            // of the click.
            val managing = deviceManagement
            if (!managing && current == null) {
                showEmail()
                return@setOnClickListener
            }
            // Stops the VPN before credentials can be revoked.
            stopVpn()
            perform({
                if (managing) DeviceAccountApi(settings.remoteUrl(), settings.deviceToken()).remove(device) else api.remove(current!!, device)
                // Runs only if the removal call returned; if it throws, the local registration is
                // kept.
                if (local) settings.resetRegistration(device.deviceId)
            }) { result ->
                result.onSuccess {
                    // Removing this device ends the flow, because it no longer has an account;
                    // removing another device refreshes the list.
                    if (local) finish(false) else loadDevices()
                }.onFailure { handle(it) }
            }
        }
    }

    // Does nothing while busy or closed. A stale result leaves busy unchanged; open and destroy
    // reset it.
    private fun <T> perform(action: () -> T, completed: (Result<T>) -> Unit) {
        if (busy || !isOpen) return
        busy = true
        dialog?.setBusy(true)
        val expected = generation
        network.execute {
            val result = runCatching(action)
            main.post {
                // Drops the result if the flow closed, was reopened, or the activity is going
                // away.
                if (!isOpen || expected != generation || activity.isDestroyed || activity.isFinishing) return@post
                busy = false
                dialog?.setBusy(false)
                completed(result)
            }
        }
    }

    // Shows the error first. Deleted accounts or invalid access codes then close with true. A
    // required email login clears the session and restarts at the email screen with a claim
    // pending.
    private fun handle(error: Throwable) {
        if (requireUpdate(error)) return
        notify(error)
        when ((error as? ApiFailure)?.code) {
            "ACCOUNT_DELETED", "INVALID_ACCESS_CODE" -> finish(true)
            "EMAIL_LOGIN_REQUIRED" -> {
                session = null
                deviceManagement = false
                pendingClaim = true
                showEmail()
            }
        }
    }

    // An update requirement closes the flow before notifying, so no account screen stays on top.
    private fun requireUpdate(error: Throwable): Boolean {
        if (error is ApiFailure && error.code == "APP_UPDATE_REQUIRED") {
            finish(false)
            onUpdateRequired()
            return true
        }
        return false
    }

    private fun notify(error: Throwable) {
        val message = tr(clientErrorMessage(error))
        dialog?.showError(message)
        // The error is shown on the screen and, with the dialog presenter, also as a toast.
        if (presenter is DialogAccountScreenPresenter) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
