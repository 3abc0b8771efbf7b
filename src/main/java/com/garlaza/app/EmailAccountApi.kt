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
        JSONObject(SafeHttp.request("${settings.remoteUrl()}/billing/devices", token = session.accessToken)).run {
            parseManagedDevices(this)
        }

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
