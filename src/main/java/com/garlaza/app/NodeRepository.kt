/*
 * Declares account and region access, a refresh, allocation of a SelectedConnection for a region
 * code with a set of excluded ids, and release, which does nothing by default.
 */
package com.garlaza.app

import java.net.URISyntaxException

import org.json.JSONException
import java.net.URI
import java.time.Instant
import org.json.JSONObject

interface NodeRepository {
    fun account(): BillingAccount
    fun regions(): List<Region>
    fun refresh(): List<Region>

    @Throws(URISyntaxException::class, JSONException::class)
    fun allocate(
        regionCode: String,
        excludedIds: Set<String>,
        forceReselect: Boolean,
    ): SelectedConnection

    fun release(connection: SelectedConnection) = Unit
}

/*
 * Checks data from the service before the app uses it: HTTPS addresses, account JSON that becomes
 * a BillingAccount, and paid gateway outbound settings matched against the base address. Each
 * check fails through require, which throws IllegalArgumentException with one of a fixed set of
 * texts. clientErrorMessage shows those texts to the user as they are. Any other failure text,
 * such as a JSONException from a missing key, becomes a generic message.
 */
fun requireHttps(url: String) {
    val uri = runCatching { URI(url) }.getOrNull()
    require(
        uri != null &&
            uri.scheme == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            uri.fragment == null,
    ) { "请输入有效的 HTTPS 地址" }
}

fun parseAccount(
    data: JSONObject,
    base: String,
    expectedDevice: String,
    receivedElapsed: Long,
): BillingAccount {
    // A missing status or device_id throws JSONException instead, which clientErrorMessage turns
    // into the generic text.
    val status = data.getString("status")
    require(status in setOf("active", "unbound", "payment_required", "expired") &&
        data.getString("device_id") == expectedDevice,
    ) { "账户响应格式不正确" }
    // The timestamp is only validated here; it is passed on as text.
    val paidUntil = if (data.isNull("paid_until")) null else data.getString("paid_until")
        .also { Instant.parse(it) }
    // An active account must carry paid_until; other statuses may omit it.
    require(status != "active" || paidUntil != null) { "账户响应格式不正确" }
    val paymentUrl = if (data.isNull("payment_url")) null else data.getString("payment_url").takeIf {
        it.isNotBlank()
    }
    require(paymentUrl == null || validPaymentUrl(base, paymentUrl)) { "付款链接无效" }
    // Unlike paid_until, this value is not parsed as a timestamp, and a blank string is stored as
    // null.
    val pairingExpiresAt = if (data.isNull("pairing_expires_at")) {
        null
    } else {
        data.optString("pairing_expires_at").takeIf { it.isNotBlank() }
    }
    val rawEmail = if (data.isNull("email")) null else data.optString("email").takeIf { it.isNotBlank() }
    val email = rawEmail?.let(::normalizeEmail)
    val accountId = if (data.isNull("account_id")) null else data.optString("account_id").takeIf { it.isNotBlank() }
    // Email and account_id must be both present or both absent.
    require((email == null) == (accountId == null)) { "账户响应格式不正确" }
    val deviceCount = data.optInt("device_count", 0)
    val deviceLimit = data.optInt("device_limit", 2)
    val deviceLimitUnlimited = data.optBoolean("device_limit_unlimited", false)
    // A device_count of 3 passes only when device_limit_unlimited is true. device_limit must be
    // exactly 2, and a missing key also counts as 2.
    require(
        deviceCount in 0..(if (deviceLimitUnlimited) 10_000 else 2) &&
            deviceLimit == 2,
    ) { "账户响应格式不正确" }
    // The server time is stored together with the caller's elapsed-clock reading taken when the
    // response arrived.
    val referenceMillis = Instant.parse(data.getString("server_time")).toEpochMilli()
    return BillingAccount(
        status = status,
        deviceId = expectedDevice,
        paidUntil = paidUntil,
        serverTimeMs = referenceMillis,
        receivedElapsedMs = receivedElapsed,
        paymentUrl = paymentUrl,
        pairingExpired = data.optBoolean("pairing_expired"),
        pairingExpiresAt = pairingExpiresAt,
        email = email,
        accountId = accountId,
        deviceCount = deviceCount,
        deviceLimit = deviceLimit,
    )
}

fun requireGateway(base: String, outbound: JSONObject) {
    val uri = URI(base)
    val tls = outbound.getJSONObject("tls")
    val transport = outbound.getJSONObject("transport")
    require(
        outbound.getString("type") == "trojan" &&
            outbound.getString("server").equals(uri.host, ignoreCase = true) &&
            outbound.getInt("server_port") == (if (uri.port == -1) 443 else uri.port) &&
            tls.optBoolean("enabled") &&
            !tls.optBoolean("insecure", false) &&
            transport.getString("type") == "ws" &&
            transport.getString("path") == "/vpn/ws" &&
            outbound.getString("password").isNotBlank(),
    ) { "服务返回了无效的付费网关配置" }
}

fun clientErrorMessage(error: Throwable): String {
    // ApiFailure messages pass through unfiltered.
    if (error is ApiFailure) return error.message ?: "服务暂不可用，请稍后重试"
    val publicMessages = setOf(
        "连接超时，请检查网络后重试",
        "安全连接失败，请检查地址与证书",
        "网络连接失败，请检查网络或服务地址",
        "付款链接无效",
        "设备登记响应无效",
        "账户响应格式不正确",
        "服务返回了无效的付费网关配置",
        "设备尚未登记",
        "请输入有效的 HTTPS 地址",
        "响应内容过大",
        "服务返回了不同地区，请刷新后重试",
        "请输入有效的邮箱地址",
        "请输入 6 位数字验证码",
        "邮箱登录响应无效",
        "设备列表响应无效",
        "请先使用邮箱验证码登录并登记本机",
    )
    // Only texts in the set above reach the user. Null or unknown messages get the generic text.
    return error.message?.takeIf { it in publicMessages } ?: "服务响应格式不正确，请稍后重试"
}
