/*
 * Calls the billing email endpoints. sendCode requests a login challenge, and verify trades the
 * email, challenge and code for a session whose access token then authorizes claim, devices and
 * remove. The code and verify requests carry the device token. Each response is checked for shape
 * and ranges, and a bad response fails through require or a JSON or time parse exception.
 */
package com.garlaza.app

import android.os.Build
import java.time.Instant
import org.json.JSONObject
import java.util.Locale

class EmailAccountApi(private val settings: AppSettings) {
    fun sendCode(email: String): EmailChallenge {
        settings.ensureRegistered()
        val response = JSONObject(
            SafeHttp.request(
                "${settings.remoteUrl()}/billing/email/code",
                "POST",
                settings.deviceToken(),
                JSONObject().put("email", normalizeEmail(email)),
            ),
        )
        val id = response.getString("challenge_id")
        val expiresAt = response.getString("expires_at")
        val resendAfter = response.getInt("resend_after")
        // For example, a resend_after of 0 or 3601 is rejected.
        require(
            id.length in 8..512 &&
                resendAfter in 1..3600,
        ) { "邮箱登录响应无效" }
        // The parsed value is discarded, so this only makes a malformed timestamp throw.
        Instant.parse(expiresAt)
        return EmailChallenge(id, expiresAt, resendAfter)
    }

    fun verify(
        email: String,
        challenge: EmailChallenge,
        code: String,
    ): EmailSession {
        val normalized = normalizeEmail(email)
        val response = JSONObject(
            SafeHttp.request(
                "${settings.remoteUrl()}/billing/email/verify",
                "POST",
                settings.deviceToken(),
                JSONObject()
                    .put("email", normalized)
                    .put("challenge_id", challenge.id)
                    .put("code", requireEmailCode(code)),
            ),
        )
        val accessToken = response.getString("access_token")
        val expiresAt = response.getString("expires_at")
        val account = response.getJSONObject("account")
        val accountId = account.getString("account_id")
        // The response is accepted only if the token has 24 to 512 characters with no whitespace,
        // the account email normalizes to the requested one, and the account id has 8 to 128
        // URL-safe characters.
        require(accessToken.length in 24..512 && accessToken.none(Char::isWhitespace) && normalizeEmail(account.getString("email")) == normalized && Regex("[a-zA-Z0-9_-]{8,128}").matches(accountId)) { "邮箱登录响应无效" }
        Instant.parse(expiresAt)
        return EmailSession(accessToken, expiresAt, normalized, accountId)
    }

    fun claim(session: EmailSession) {
        if (!claimRequiresPairing(settings.repository().account(), session)) {
            return
        }
        val request = JSONObject()
            .put("user_code", settings.pairingCode())
            .put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(64))
            .put("platform", "android")
        try {
            SafeHttp.request("${settings.remoteUrl()}/billing/devices/claim", "POST", session.accessToken, request)
        } catch (error: ApiFailure) {
            // Only these two pairing-code errors cause one retry with a renewed code, and any
            // other failure or a second failure propagates.
            if (error.code !in setOf("PAIRING_CODE_EXPIRED_OR_USED", "PAIRING_CODE_INVALID_OR_EXPIRED")) throw error
            request.put("user_code", settings.renewPairing().userCode)
            SafeHttp.request("${settings.remoteUrl()}/billing/devices/claim", "POST", session.accessToken, request)
        }
    }

    fun devices(session: EmailSession): ManagedDeviceList =
        parseManagedDevices(JSONObject(SafeHttp.request("${settings.remoteUrl()}/billing/devices", token = session.accessToken)))

    fun remove(session: EmailSession, device: ManagedDevice) {
        // The id is checked before it goes into the URL path, so it cannot add path segments or a
        // query.
        require(Regex("[a-zA-Z0-9_-]{8,128}").matches(device.id)) { "设备列表响应无效" }
        requireDeviceRemoval(
            JSONObject(SafeHttp.request("${settings.remoteUrl()}/billing/devices/${device.id}", "DELETE", session.accessToken)),
            device.id,
        )
    }
}

/*
 * Validates what the user types for email sign-in and turns server JSON into device lists and
 * failure records. Both validators throw IllegalArgumentException through require, carrying the
 * user-facing message. parseApiFailure calls parseManagedDevices to attach the current device list
 * to a device-limit conflict, so both share the same device-list rules.
 */
internal fun normalizeEmail(value: String): String {
    // Lowercasing with Locale.ROOT keeps the result independent of the device locale. The 3..254
    // length bound is checked on the trimmed, lowercased form.
    val email = value.trim().lowercase(Locale.ROOT)
    require(email.length in 3..254 && email.matches(Regex("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}"))) { "请输入有效的邮箱地址" }
    return email
}

internal fun requireEmailCode(value: String): String {
    val code = value.trim()
    // The code stays a string, so " 012345 " becomes "012345" and keeps its leading zero.
    require(code.matches(Regex("[0-9]{6}"))) { "请输入 6 位数字验证码" }
    return code
}

internal fun parseManagedDevices(data: JSONObject): ManagedDeviceList {
    val array = data.getJSONArray("devices")
    val limit = data.getInt("device_limit")
    val unlimited = data.optBoolean("device_limit_unlimited", false)
    // device_limit must be exactly 2. The list may hold at most that many entries, or up to 10000
    // when the unlimited flag is set. For example, limit 2 with 3 devices and no flag is rejected.
    require(limit == 2 && array.length() <= if (unlimited) 10_000 else limit) { "设备列表响应无效" }
    val devices = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val id = item.getString("id")
        val deviceId = item.getString("device_id")
        require(id.matches(Regex("[a-zA-Z0-9_-]{8,128}")) && deviceId == id) { "设备列表响应无效" }
        // Instant.parse only checks the ISO-8601 form and throws on a malformed value. The
        // original string is what gets stored.
        val createdAt = item.getString("created_at").also { Instant.parse(it) }
        // The name is cut to 100 characters and falls back to a default when blank. The platform
        // is cut to 30 characters.
        ManagedDevice(id = id, deviceId = deviceId, name = item.optString("device_name").take(100).ifBlank { "VPN 设备" }, platform = item.optString("platform").take(30), createdAt = createdAt)
    }
    // A repeated id rejects the whole list rather than dropping the duplicate.
    require(devices.map { it.id }.toSet().size == devices.size) { "设备列表响应无效" }
    return ManagedDeviceList(devices, limit, unlimited)
}

internal fun parseApiFailure(status: Int, body: String): ApiFailure {
    // A body that is not JSON gives null data, so code is null and the message falls back to the
    // status default.
    val data = runCatching { JSONObject(body) }.getOrNull()
    val code = data?.optString("error")
    val messages = mapOf(
        "INVALID_ACCESS_CODE" to "设备凭据失效，请手动重新登记",
        "ACCOUNT_DELETED" to "账号已注销，请重新登记并登录",
        "APP_UPDATE_REQUIRED" to "当前版本需要更新，请先安装最新版后继续使用",
        "EMAIL_LOGIN_REQUIRED" to "邮箱登录已过期，请重新获取验证码",
        "EMAIL_CODE_INVALID_OR_EXPIRED" to "验证码无效或已过期，请重新获取验证码",
        "EMAIL_CODE_COOLDOWN" to "验证码发送间隔未到，请稍后重试",
        "EMAIL_CODE_RATE_LIMITED" to "验证码请求过多，请稍后再试",
        "EMAIL_NOT_CONFIGURED" to "邮箱验证码服务尚未开通，请稍后再试或联系管理员",
        "EMAIL_DELIVERY_FAILED" to "验证码邮件暂时发送失败，请稍后重试",
        "DEVICE_LIMIT_REACHED" to "已达到 2 台设备上限，请选择移除一台后重试",
        "DEVICE_ALREADY_BOUND" to "本机已登记到账号，请刷新账户后重试",
        "PAIRING_CODE_INVALID_OR_EXPIRED" to "设备配对码已过期，请重试登记",
        "PAIRING_CODE_EXPIRED_OR_USED" to "设备配对码已过期，请重试登记",
        "PAYMENT_REQUIRED" to "订阅未生效或已到期，请完成付款",
        "SUBSCRIPTION_EXPIRED" to "订阅已到期，请续费",
    )
    // A known error code's message wins over the status default. For example, 402 with an unknown
    // code gets the PAYMENT_REQUIRED text.
    val message = when (status) {
        401 -> messages[code] ?: messages["INVALID_ACCESS_CODE"]!!
        402 -> messages[code] ?: messages["PAYMENT_REQUIRED"]!!
        403 -> messages[code] ?: "设备访问被拒绝，请联系管理员"
        409 -> messages[code] ?: "当前地区没有可用线路"
        426 -> messages[code] ?: "当前版本需要更新，请先安装最新版后继续使用"
        429 -> messages[code] ?: "请求过于频繁，请稍后重试"
        in 300..399 -> messages[code] ?: "服务地址发生重定向，请联系管理员"
        else -> messages[code] ?: "服务暂不可用，请稍后重试"
    }
    // Only a 409 with DEVICE_LIMIT_REACHED carries devices. Any parse failure is swallowed and
    // gives null.
    val devices = if (status == 409 && code == "DEVICE_LIMIT_REACHED") runCatching { parseManagedDevices(data) }.getOrNull() else null
    // A retry_after that is missing, zero or outside 1..3600 becomes null.
    val retryAfter = data?.optInt("retry_after", 0)?.takeIf { it in 1..3600 }
    // Unknown codes resolve by status. For example, 429 with code "FOO" becomes HTTP_ERROR while
    // its message is still the rate-limit text.
    val resolvedCode = when {
        code != null && code in messages -> code
        status == 401 -> "INVALID_ACCESS_CODE"
        status == 426 -> "APP_UPDATE_REQUIRED"
        else -> "HTTP_ERROR"
    }
    return ApiFailure(status, resolvedCode, message, devices, retryAfter)
}

// A claim is needed unless this device is already bound to the signed-in account.
internal fun claimRequiresPairing(account: BillingAccount, session: EmailSession): Boolean =
    !(account.emailBound && account.accountId == session.accountId)

// The server confirms a removal by naming the removed device.
internal fun requireDeviceRemoval(data: JSONObject, id: String) {
    require(data.optBoolean("removed") && data.optString("device_id") == id) { "设备列表响应无效" }
}
