package com.garlaza.app

import org.json.JSONObject
import java.net.URI

const val DEFAULT_SERVICE_URL = "https://service.example"

// One-time migration: a stored server URL that is exactly the old bare-IP origin
// is replaced by the default service URL and its cached payment URL dropped.
fun migrateKnownServiceOrigin(data: JSONObject) {
    // The schema marker is written even when no rewrite happens, so the check runs once per stored
    // record.
    if (data.optInt("server_origin_schema") >= 1) return
    // An unparsable URL yields null and is left unchanged.
    val server = runCatching { URI(data.optString("server_url")) }.getOrNull()
    val oldService = server?.scheme == "https" &&
        server.host == "203.0.113.10" &&
        server.port in setOf(-1, 443) &&
        (server.rawPath ?: "") in setOf("", "/") &&
        server.rawUserInfo == null &&
        server.rawQuery == null &&
        server.rawFragment == null
    if (oldService) {
        data.put("server_url", DEFAULT_SERVICE_URL)
        data.remove("payment_url")
    }
    data.put("server_origin_schema", 1)
}

fun validPaymentUrl(base: String, destination: String): Boolean = runCatching {
    val service = URI(base)
    val target = URI(destination)
    target.scheme == "https" && target.rawUserInfo == null && target.fragment == null &&
        target.host.equals(service.host, ignoreCase = true) &&
        (if (target.port == -1) 443 else target.port) == (if (service.port == -1) 443 else service.port) &&
        target.path == "/subscribe/"
}.getOrDefault(false)
