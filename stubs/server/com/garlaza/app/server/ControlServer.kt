/*
 * Stand-in for the vendor's HTTPS control server, for tests and local runs: device registration
 * and pairing, email codes and sessions, devices, account, regions, connections, diagnostics, the
 * release manifest with its APK, and one subscription. State lives in memory. Accounts start
 * unpaid: nothing here marks one paid. Email codes are not mailed; they are printed and kept in
 * `mailbox`. The key is self-signed, made with keytool on start.
 */
package com.garlaza.app.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ControlServer(port: Int = 0) : AutoCloseable {
    class Device(val id: String, val token: String, var userCode: String, var pairingExpires: Instant) {
        var accountId: String? = null
        var name = ""
        var platform = ""
        val createdAt: Instant = Instant.now()
    }

    class Account(val id: String, val email: String) {
        var paidUntil: Instant? = null
    }

    private class Challenge(val id: String, val email: String, val code: String, val expires: Instant)
    private class HttpError(val status: Int, code: String, val body: JSONObject = JSONObject().put("error", code)) : Exception(code)

    val devices = ConcurrentHashMap<String, Device>()
    val accounts = ConcurrentHashMap<String, Account>()
    val mailbox = ConcurrentHashMap<String, String>()
    val connections = ConcurrentHashMap<String, String>()
    val diagnostics = JSONArray()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private var release: JSONObject? = null
    var apk = ByteArray(0)
    val keys: KeyStore = selfSigned()
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val base: String get() = "https://localhost:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(serverContext())
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
    }

    /** An SSL context that serves with this server's key. */
    fun serverContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
    }

    /** An SSL context that trusts this server's key, for clients of the stand-in. */
    fun clientContext(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
    }

    /** Offers this APK as the latest release; the manifest carries its size and SHA-256. */
    fun publishRelease(code: Int, name: String, bytes: ByteArray, host: String = "updates.example") {
        apk = bytes
        release = JSONObject().put("schema", 1).put("channel", "direct").put("packageName", "com.garlaza.app")
            .put("versionCode", code).put("versionName", name).put("minSdk", 26).put("bytes", bytes.size)
            .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("url", "https://$host/downloads/fast-vpn-v$name.apk")
            .put("notes", "版本 $name").put("notesEn", "Version $name")
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to route(exchange.requestMethod, exchange.requestURI.path, bearer(exchange), if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (error: HttpError) {
            error.status to error.body.toString()
        } catch (error: org.json.JSONException) {
            400 to JSONObject().put("error", "BAD_REQUEST").toString()
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun route(method: String, path: String, token: String?, body: JSONObject): Any {
        val parts = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/billing/devices" -> register()
            method == "POST" && path == "/billing/devices/pairing" -> pairing(device(token))
            method == "POST" && path == "/billing/email/code" -> sendCode(device(token), body)
            method == "POST" && path == "/billing/email/verify" -> verify(device(token), body)
            method == "POST" && path == "/billing/devices/claim" -> claim(account(token), body)
            method == "GET" && path == "/billing/devices" -> deviceList(account(token))
            method == "DELETE" && parts.size == 3 && parts[1] == "devices" -> remove(account(token), parts[2])
            method == "GET" && path == "/billing/device-account/devices" -> deviceList(boundAccount(device(token)))
            method == "DELETE" && parts.size == 4 && parts[1] == "device-account" -> remove(boundAccount(device(token)), parts[3])
            method == "GET" && path == "/v1/account" -> accountJson(device(token))
            method == "GET" && path == "/v1/regions" -> regions(paid(device(token)))
            method == "POST" && path == "/v1/connections" -> allocate(paid(device(token)), body)
            method == "DELETE" && parts.size == 3 && parts[1] == "connections" -> release(device(token), parts[2])
            method == "POST" && path == "/v1/diagnostics" -> accept(device(token), body)
            method == "GET" && path == "/downloads/android-latest.json" -> release ?: throw HttpError(404, "NOT_FOUND")
            method == "GET" && release != null && path == java.net.URI(release!!.getString("url")).path -> apk
            method == "GET" && path == "/subscription" -> subscription()
            else -> throw HttpError(404, "NOT_FOUND")
        }
    }

    private fun secret(size: Int) = ByteArray(size).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun register(): JSONObject {
        val device = Device("dev_" + secret(8), secret(24), secret(4).uppercase(), Instant.now().plusSeconds(900))
        devices[device.token] = device
        return pairing(device).put("device_token", device.token).put("device_id", device.id)
    }

    private fun pairing(device: Device): JSONObject {
        device.userCode = secret(4).uppercase()
        device.pairingExpires = Instant.now().plusSeconds(900)
        return JSONObject().put("user_code", device.userCode).put("verification_uri", "$base/subscribe/")
            .put("expires_at", device.pairingExpires.toString())
    }

    private fun device(token: String?) = token?.let(devices::get) ?: throw HttpError(401, "INVALID_ACCESS_CODE")
    private fun account(session: String?) = session?.let(sessions::get)?.let(accounts::get) ?: throw HttpError(401, "EMAIL_LOGIN_REQUIRED")
    private fun boundAccount(device: Device) = device.accountId?.let(accounts::get) ?: throw HttpError(403, "EMAIL_LOGIN_REQUIRED")

    private fun paid(device: Device): Device {
        val paidUntil = boundAccount(device).paidUntil
        if (paidUntil == null || paidUntil.isBefore(Instant.now())) throw HttpError(402, "PAYMENT_REQUIRED")
        return device
    }

    private fun sendCode(device: Device, body: JSONObject): JSONObject {
        val email = body.getString("email")
        if (!email.contains('@')) throw HttpError(400, "INVALID_EMAIL")
        val challenge = Challenge("ch_" + secret(8), email, (random.nextInt(900_000) + 100_000).toString(), Instant.now().plusSeconds(600))
        challenges[challenge.id] = challenge
        mailbox[email] = challenge.code
        println("email code for $email: ${challenge.code} (device ${device.id})")
        return JSONObject().put("challenge_id", challenge.id).put("expires_at", challenge.expires.toString()).put("resend_after", 30)
    }

    private fun verify(device: Device, body: JSONObject): JSONObject {
        val challenge = challenges[body.getString("challenge_id")]
        if (challenge == null || challenge.email != body.getString("email") || challenge.code != body.getString("code") ||
            challenge.expires.isBefore(Instant.now())
        ) throw HttpError(400, "EMAIL_CODE_INVALID_OR_EXPIRED")
        challenges.remove(challenge.id)
        val account = accounts.values.firstOrNull { it.email == challenge.email }
            ?: Account("acc_" + secret(8), challenge.email).also { accounts[it.id] = it }
        val session = secret(24)
        sessions[session] = account.id
        return JSONObject().put("access_token", session).put("expires_at", Instant.now().plusSeconds(3600).toString())
            .put("account", JSONObject().put("account_id", account.id).put("email", account.email).put("device", device.id))
    }

    private fun claim(account: Account, body: JSONObject): JSONObject {
        val device = devices.values.firstOrNull { it.userCode == body.getString("user_code") }
        if (device == null || device.pairingExpires.isBefore(Instant.now())) throw HttpError(400, "PAIRING_CODE_INVALID_OR_EXPIRED")
        if (device.accountId == account.id) throw HttpError(409, "DEVICE_ALREADY_BOUND")
        val bound = devices.values.filter { it.accountId == account.id }
        if (bound.size >= 2) {
            throw HttpError(409, "DEVICE_LIMIT_REACHED", deviceList(account).put("error", "DEVICE_LIMIT_REACHED"))
        }
        device.accountId = account.id
        device.name = body.optString("device_name")
        device.platform = body.optString("platform")
        return JSONObject().put("device_id", device.id).put("account_id", account.id)
    }

    private fun deviceList(account: Account) = JSONObject().put("device_limit", 2).put(
        "devices",
        JSONArray(devices.values.filter { it.accountId == account.id }.sortedBy { it.createdAt }.map {
            JSONObject().put("id", it.id).put("device_id", it.id).put("device_name", it.name)
                .put("platform", it.platform).put("created_at", it.createdAt.toString())
        }),
    )

    private fun remove(account: Account, id: String): JSONObject {
        val device = devices.values.firstOrNull { it.id == id && it.accountId == account.id } ?: throw HttpError(404, "NOT_FOUND")
        device.accountId = null
        return JSONObject().put("removed", true).put("device_id", id)
    }

    private fun accountJson(device: Device): JSONObject {
        val account = device.accountId?.let(accounts::get)
        val paidUntil = account?.paidUntil
        val status = when {
            account == null -> "unbound"
            paidUntil == null -> "payment_required"
            paidUntil.isBefore(Instant.now()) -> "expired"
            else -> "active"
        }
        return JSONObject().put("status", status).put("device_id", device.id)
            .put("paid_until", paidUntil?.toString() ?: JSONObject.NULL)
            .put("payment_url", "$base/subscribe/")
            .put("pairing_expired", device.pairingExpires.isBefore(Instant.now()))
            .put("pairing_expires_at", device.pairingExpires.toString())
            .put("email", account?.email ?: JSONObject.NULL).put("account_id", account?.id ?: JSONObject.NULL)
            .put("device_count", account?.let { a -> devices.values.count { it.accountId == a.id } } ?: 0)
            .put("device_limit", 2).put("server_time", Instant.now().toString())
    }

    private fun regions(device: Device) = JSONObject().put(
        "regions",
        JSONArray(NODES.groupBy { it.first }.map { (code, nodes) ->
            JSONObject().put("code", code).put("name", nodes.first().second).put("node_count", nodes.size)
                .put("latency_ms", 40 + 10 * NODES.indexOf(nodes.first())).put("available", true)
        }),
    )

    private fun allocate(device: Device, body: JSONObject): JSONObject {
        val excluded = body.optJSONArray("exclude_node_ids")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty()
        val requested = body.getString("region_code")
        val node = NODES.withIndex().firstOrNull { (index, node) ->
            (requested == "auto" || node.first == requested) && "node-$index" !in excluded
        } ?: throw HttpError(409, "NO_NODE_AVAILABLE")
        val id = UUID.randomUUID().toString()
        connections[id] = device.id
        val host = java.net.URI(base)
        return JSONObject().put("connection_id", id).put("node_id", "node-${node.index}")
            .put("region", JSONObject().put("code", node.value.first).put("name", node.value.second))
            .put("outbound", JSONObject().put("type", "trojan").put("server", host.host).put("server_port", host.port)
                .put("password", secret(16)).put("tls", JSONObject().put("enabled", true).put("server_name", host.host))
                .put("transport", JSONObject().put("type", "ws").put("path", "/vpn/ws")))
            .put("authorization", accountJson(device))
    }

    private fun release(device: Device, id: String): JSONObject {
        if (connections[id] != device.id) throw HttpError(404, "NOT_FOUND")
        connections.remove(id)
        return JSONObject().put("released", true)
    }

    private fun accept(device: Device, body: JSONObject): JSONObject {
        val events = body.getJSONArray("events")
        val ids = JSONArray()
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            synchronized(diagnostics) { diagnostics.put(event.put("device", device.id)) }
            ids.put(event.getString("id"))
        }
        return JSONObject().put("accepted", ids)
    }

    /** One trojan line per node, pointing at this server, Base64-wrapped as subscriptions are. */
    private fun subscription(): String {
        val host = java.net.URI(base)
        val lines = NODES.mapIndexed { index, node -> "trojan://${secret(8)}@${host.host}:${host.port}?sni=${host.host}#${node.second} $index" }
        return java.util.Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray())
    }

    companion object {
        private val PASSWORD = "stand-in".toCharArray()
        private val NODES = listOf("JP" to "日本", "JP" to "日本", "SG" to "新加坡", "US" to "美国")

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        private fun selfSigned(): KeyStore {
            val file = File.createTempFile("control-server", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:updates.example,dns:vendor.example",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.readBytes().toString(Charsets.UTF_8) }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ControlServer(args.firstOrNull()?.toInt() ?: 8443)
            args.getOrNull(1)?.let { server.publishRelease(57, "0.3.27", File(it).readBytes()) }
            println("control server stand-in at ${server.base}")
        }
    }
}
