/*
 * Keeps the app's settings and device enrollment state in one JSON object held by SecureStore, and
 * calls the billing service to register the device and renew its pairing code. Construction
 * migrates the store: any schema other than 2 is cleared except the language and an HTTPS server
 * URL, and then a server URL is filled in. ensureRegistered writes the device token that
 * renewPairing later sends. ensureRegistered and resetRegistration share one lock across all
 * instances. Both enrollment and renewal pass the response through parsePairing before storing the
 * code, payment URL and expiry.
 */
package com.garlaza.app

import android.content.Context
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class AppSettings(context: Context) {
    val store = SecureStore(context)

    init {
        // A blank constant yields null here, so the server falls back to DEFAULT_SERVICE_URL;
        // otherwise it is decoded and trailing slashes are stripped.
        val officialServerEncoded = "aHR0cHM6Ly9mYXN0dnBuLmxpZmU=".takeIf { it.isNotBlank() }
        val selectedServer = officialServerEncoded?.let {
            String(Base64.getDecoder().decode(it)).trim().trimEnd('/')
        } ?: DEFAULT_SERVICE_URL
        requireHttps(selectedServer)
        store.update {
            // Stores from another schema keep only the language and a valid HTTPS server; everything else is cleared.
            val schema = it.optInt("credential_schema")
            if (schema != 2) {
                val preservedLanguage = it.optString("language", "zh")
                val preservedServer = it.optString("server_url")
                // requireHttps signals rejection by throwing, so success here means the old server
                // URL may be kept.
                val safeServer = runCatching { requireHttps(preservedServer) }.isSuccess
                val effectiveServer = if (safeServer) preservedServer else selectedServer
                // Keys are copied into a list first so the object is not modified while its key
                // iterator is live.
                it.keys().asSequence().toList().forEach(it::remove)
                it.put("language", preservedLanguage)
                    .put("server_url", effectiveServer)
                    .put("credential_schema", 2)
            }
            if (it.optString("server_url").isBlank()) it.put("server_url", selectedServer)
            migrateKnownServiceOrigin(it)
        }
    }

    /**
     * getString throws if the key is absent; init writes server_url before any instance can call
     * this.
     */
    fun remoteUrl(): String = store.read().getString("server_url")
    fun deviceToken(): String = store.read().optString("device_token")
    fun deviceId(): String = store.read().optString("device_id")

    fun pairingCode(): String {
        val data = store.read()
        val expiresAt = runCatching { Instant.parse(data.optString("pairing_expires_at")) }.getOrNull()
        // A cached code is reused only if it expires more than 15 seconds from now; one expiring
        // in 10 seconds, or an unparsable expiry, triggers a fresh network renewal.
        if (data.optString("user_code").isNotBlank() &&
            expiresAt != null && expiresAt.isAfter(Instant.now().plusSeconds(15))
        ) return data.getString("user_code")
        return renewPairing().userCode
    }

    fun isEnglish(): Boolean = store.read().optString("language", "zh") == "en"
    fun setEnglish(english: Boolean) = store.update { it.put("language", if (english) "en" else "zh") }
    fun selectedRegion(): String = store.read().optString("selected_region", "auto")
    fun setSelectedRegion(code: String) = store.update { it.put("selected_region", code) }

    fun repository(): RemoteRepository = RemoteRepository(this)

    /**
     * The lock is in the companion object, so a second concurrent caller waits, then sees the new
     * token and returns without registering again.
     */
    fun ensureRegistered(): Unit = synchronized(ENROLL_LOCK) {
        if (deviceToken().isNotBlank()) return
        val response = JSONObject(
            SafeHttp.request("${remoteUrl()}/billing/devices", "POST", null, JSONObject())
        )
        val token = response.getString("device_token")
        val remoteDeviceId = response.getString("device_id")
        // Token length must be 24 to 512 with no whitespace, and the id 8 to 128 letters, digits,
        // underscores or hyphens.
        require(token.length in 24..512 && token.none(Char::isWhitespace) &&
            remoteDeviceId.matches(Regex("[a-zA-Z0-9_-]{8,128}"))
        ) {
            "设备登记响应无效"
        }
        val pairing = parsePairing(response)
        store.update {
            it.put("device_token", token).put("device_id", remoteDeviceId)
                .put("user_code", pairing.userCode).put("payment_url", pairing.paymentUrl)
                .put("pairing_expires_at", pairing.expiresAt)
        }
    }

    fun resetRegistration(expectedDeviceId: String? = null) = synchronized(ENROLL_LOCK) {
        // With an id given, a caller holding a stale id cannot wipe a registration that has since
        // been replaced.
        if (expectedDeviceId != null && deviceId() != expectedDeviceId) return@synchronized
        store.update {
            listOf(
                "device_token",
                "device_id",
                "user_code",
                "payment_url",
                "pairing_expires_at",
                "remote_regions",
            ).forEach(it::remove)
        }
    }

    fun renewPairing(): DevicePairing {
        val response = JSONObject(
            SafeHttp.request(
                "${remoteUrl()}/billing/devices/pairing",
                "POST",
                deviceToken(),
                JSONObject()
            )
        )
        val pairing = parsePairing(response)
        store.update {
            it.put("user_code", pairing.userCode).put("payment_url", pairing.paymentUrl)
                .put("pairing_expires_at", pairing.expiresAt)
        }
        return pairing
    }

    private fun parsePairing(response: JSONObject): DevicePairing {
        val code = response.getString("user_code")
        // verification_uri is preferred; if it is missing or blank, payment_url is required, and
        // getString throws when that is absent too.
        val paymentUrl = response.optString("verification_uri").ifBlank {
            response.getString("payment_url")
        }
        val expiry = response.optString("expires_at").ifBlank {
            response.getString("pairing_expires_at")
        }
        require(code.length in 4..128 && validPaymentUrl(remoteUrl(), paymentUrl)) {
            "设备登记响应无效"
        }
        // The parse only validates the expiry and throws on bad input; the original string is what
        // gets stored.
        Instant.parse(expiry)
        return DevicePairing(code, paymentUrl, expiry)
    }

    companion object {
        private val ENROLL_LOCK = Any()
    }
}
