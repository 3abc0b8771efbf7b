/*
 * Checks the app's standalone rules under Robolectric, each through return values or through the
 * type and message of the exception thrown. Account replies are checked against the expected base
 * and device, and server failures are turned into codes and messages. Input is normalized, and
 * gateway and core settings are validated. Fallbacks, DNS retries, probe races, traffic counting,
 * subscription parsing, payment links and renewal reminders are each tested at their edges. Most
 * account cases start from the account helper and change one key.
 */
package com.garlaza.app

import java.io.IOException
import java.time.Instant
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the app rests on: replies checked, errors sorted, retries and limits kept. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val base = "https://control.example"

    /**
     * Builds an active account bound to dev_12345678 and acc_12345678. Each pair is appended after
     * the defaults, and map + pairs keeps the later value, so a pair such as paid_until to null
     * replaces the default rather than adding to it.
     */
    private fun account(vararg pairs: Pair<String, Any?>) = JSONObject(
        mapOf("status" to "active", "device_id" to "dev_12345678", "paid_until" to "2027-01-01T00:00:00Z",
            "server_time" to "2026-12-25T00:00:00Z", "email" to "a@b.cc", "account_id" to "acc_12345678") + pairs,
    )

    @Test
    fun accountRepliesAreCheckedAndGateAccess() {
        // paid_until is seven days after server_time, so permits passes at the 1_000 ms anchor and
        // fails at eight days past that anchor.
        val paid = parseAccount(account(), base, "dev_12345678", 1_000)
        assertTrue(paid.permits(1_000))
        // Access is judged on the server's clock carried forward by elapsed time, not wall time.
        assertFalse(paid.permits(1_000 + 8L * 86_400_000))
        assertEquals("订阅已到期，请续费", assertThrows(ApiFailure::class.java) {
            parseAccount(account("status" to "expired"), base, "dev_12345678", 1_000).requireActive()
        }.message)
        // An unbound reply with no email or account id still parses, but requireActive refuses it
        // with status 403.
        assertEquals(403, assertThrows(ApiFailure::class.java) {
            parseAccount(account("email" to null, "account_id" to null, "status" to "unbound"), base, "dev_12345678", 0).requireActive()
        }.status)
        // The cases are a missing paid date, a missing account id and an unexpected device_limit
        // key, and all three give the same format message.
        for (bad in listOf(account("paid_until" to null), account("account_id" to null), account("device_limit" to 3))) {
            assertEquals("账户响应格式不正确", assertThrows(IllegalArgumentException::class.java) { parseAccount(bad, base, "dev_12345678", 0) }.message)
        }
        // A payment_url on another host is rejected while the reply is parsed, not later when the
        // link is used.
        assertEquals("付款链接无效", assertThrows(IllegalArgumentException::class.java) {
            parseAccount(account("payment_url" to "https://elsewhere.example/subscribe/"), base, "dev_12345678", 0)
        }.message)
        // A reply for a device other than the one asked about is refused.
        assertThrows(IllegalArgumentException::class.java) { parseAccount(account(), base, "dev_other123", 0) }
    }

    @Test
    fun serverFailuresMapToCodesMessagesAndDevices() {
        // A 409 device-limit reply carries the bound devices, and its retry_after is not taken as
        // a wait. A 429 reply's retry_after is taken, as 30 seconds.
        val limit = parseApiFailure(409, """{"error":"DEVICE_LIMIT_REACHED","device_limit":2,"devices":[
            {"id":"dev_aaaaaaaa","device_id":"dev_aaaaaaaa","created_at":"2026-01-01T00:00:00Z"}],"retry_after":5000}""")
        assertEquals(listOf("dev_aaaaaaaa"), limit.devices!!.devices.map { it.id })
        assertNull(limit.retryAfterSeconds)
        val rate = parseApiFailure(429, """{"error":"FOO","retry_after":30}""")
        // An unknown error code on a 429 falls back to HTTP_ERROR with the rate-limit message.
        assertEquals("HTTP_ERROR" to "请求过于频繁，请稍后重试", rate.code to rate.message)
        assertEquals(30, rate.retryAfterSeconds)
        // Here the status alone decides the result. A 426 maps to APP_UPDATE_REQUIRED even when
        // the body is not JSON, and a 302 with an empty body gives the redirect message.
        assertEquals("APP_UPDATE_REQUIRED", parseApiFailure(426, "not json").code)
        assertEquals("服务地址发生重定向，请联系管理员", parseApiFailure(302, "").message)
        // The internal exception text is replaced by a generic message.
        assertEquals("服务响应格式不正确，请稍后重试", clientErrorMessage(IllegalStateException("internal detail")))
        // A plain http address is refused before any request is made.
        assertEquals("请输入有效的 HTTPS 地址", assertThrows(IllegalArgumentException::class.java) { SafeHttp.request("http://control.example/v1/account") }.message)
    }

    @Test
    fun emailInputAndDeviceRepliesAreValidated() {
        // Trims the address and lowercases all of it, including the local part.
        assertEquals("a.b@example.org", normalizeEmail("  A.B@Example.ORG "))
        // The code is trimmed, and a letter in it makes it fail.
        assertEquals("012345", requireEmailCode(" 012345 "))
        assertThrows(IllegalArgumentException::class.java) { requireEmailCode("12345a") }
        // A removal reply must name the same device that was asked to be removed.
        assertThrows(IllegalArgumentException::class.java) {
            requireDeviceRemoval(JSONObject().put("removed", true).put("device_id", "dev_other123"), "dev_12345678")
        }
        val bound = parseAccount(account(), base, "dev_12345678", 0)
        // A session whose email and account id match the bound account needs no pairing, and a
        // session for another account does.
        assertFalse(claimRequiresPairing(bound, EmailSession("t".repeat(24), "", "a@b.cc", "acc_12345678")))
        assertTrue(claimRequiresPairing(bound, EmailSession("t".repeat(24), "", "c@d.ee", "acc_87654321")))
    }

    @Test
    fun gatewayAndCoreConfigurationRules() {
        val outbound = JSONObject("""{"type":"trojan","server":"control.example","server_port":443,"password":"p",
            "tls":{"enabled":true},"transport":{"type":"ws","path":"/vpn/ws"}}""")
        requireGateway(base, outbound)
        // Each case copies outbound through toString before calling put, so the object reused for
        // the ProxyNode below stays unchanged.
        assertThrows(IllegalArgumentException::class.java) { requireGateway(base, JSONObject(outbound.toString()).put("server_port", 8443)) }
        assertThrows(IllegalArgumentException::class.java) {
            requireGateway(base, JSONObject(outbound.toString()).put("tls", JSONObject().put("enabled", true).put("insecure", true)))
        }
        val policy = RuleRouting.load(RuntimeEnvironment.getApplication())
        val node = ProxyNode("n", "gateway", "", "JP", "日本", outbound)
        // Builds with port 1080, controller port 9090, a 32-character secret and Cloudflare DNS.
        // The checks read the second inbound, the secure-dns server's detour and the first rule
        // set's path.
        val config = JSONObject(CoreConfig.build(node, 1080, policy, 9090, "s".repeat(32), DnsProfile.CLOUDFLARE))
        assertEquals(1080, config.getJSONArray("inbounds").getJSONObject(1).getInt("listen_port"))
        assertEquals("proxy", config.getJSONObject("dns").getJSONArray("servers").let { servers ->
            (0 until servers.length()).map(servers::getJSONObject).first { it.optString("tag") == "secure-dns" }.getString("detour")
        })
        assertTrue(config.getJSONObject("route").getJSONArray("rule_set").getJSONObject(0).getString("path").startsWith("/"))
        // A five-character secret is refused.
        assertThrows(IllegalArgumentException::class.java) { CoreConfig.build(node, 1080, policy, 9090, "short") }
    }

    @Test
    fun fallbacksRetriesAndRacesStopWhereTheyShould() {
        // SSLException is a subclass of IOException, yet it is rethrown, as an ApiFailure is,
        // instead of falling back to the second reader.
        assertEquals("b", ControlFallback.read({ throw IOException("down") }, { "b" }))
        assertThrows(SSLException::class.java) { ControlFallback.read({ throw SSLException("pinned") }, { "b" }) }
        assertThrows(ApiFailure::class.java) { ControlFallback.read({ throw ApiFailure(402, "PAYMENT_REQUIRED", "") }, { "b" }) }

        val tried = mutableListOf<DnsProfile>()
        val recovery = DnsRecovery()
        // The first profile fails with only dns reasons and the second passes, so exactly two
        // profiles are tried. Below, a failure that lists tls stops after one profile.
        val result = recovery.verify({ true }, {}) { dns -> tried += dns; DnsProbeResult(tried.size == 2, listOf("dns", "dns")) }
        assertTrue(result.passed)
        assertEquals(2, tried.size)
        tried.clear()
        recovery.verify({ true }, {}) { dns -> tried += dns; DnsProbeResult(false, listOf("tls", "dns")) }
        assertEquals(1, tried.size)

        val executor = Executors.newFixedThreadPool(2)
        var cancelled = 0
        // Probe 1 wins within 2 s. In the second race both probes sleep past the 200 ms limit, so
        // it gives false. cancelled counts calls to the cancel callback across both races.
        assertTrue(ProbeRace.firstSuccess(executor, 2, 2_000, { true }, { cancelled++ }) { it == 1 })
        assertFalse(ProbeRace.firstSuccess(executor, 2, 200, { true }, { cancelled++ }) { Thread.sleep(1_000); true })
        assertEquals(2, cancelled)
        // shutdownNow interrupts the probes from the second race that are still sleeping.
        executor.shutdownNow()

        val meter = TrafficMeter()
        // This sample is the baseline. The next adds 2_000 bytes over 1_000 ms, which gives a rate
        // of 2_000.
        meter.sample(1_000, 0, 2_000)
        assertEquals(2_000, meter.sample(3_000, 0, 3_000).uploadRate)
        // A core restart resets its counters; the new count is all new traffic.
        assertEquals(3_500, meter.sample(500, 0, 4_000).upload)
        // A CONNECT action without consent is refused even when config exists.
        assertFalse(VpnStartup.shouldConnect("com.garlaza.app.CONNECT", false, hasConsent = false, hasConfig = true))
        assertTrue(VpnStartup.shouldConnect(null, true, hasConsent = true, hasConfig = true))
    }

    @Test
    fun subscriptionsPaymentLinksAndRemindersKeepTheirRules() {
        // The input has three lines: a valid trojan link named 日本 1, an unsupported vmess line and
        // the same trojan link under another name. Only the first becomes a node, taking JP from
        // its name, and the others produce warnings.
        val parsed = SubscriptionParser.parse(
            "trojan://secret@node.example:443?sni=node.example#日本 1\nvmess://abc\ntrojan://secret@node.example:443?sni=node.example#dup", "p1",
        )
        assertEquals(1, parsed.nodes.size)
        assertEquals("JP", parsed.nodes.single().regionCode)
        assertTrue(parsed.warnings.isNotEmpty())
        // A same-host link loses its query, and a link to another host is refused.
        assertEquals("https://control.example/subscribe/", walletCheckoutUrl(base, "https://control.example/subscribe/?x=1"))
        assertThrows(IllegalArgumentException::class.java) { walletCheckoutUrl(base, "https://evil.example/subscribe/") }
        // With the anchor at 0, a paid_until two days after server_time gives a reminder, and one
        // 38 days after gives none.
        val reminder = RenewalReminderPolicy.candidate(parseAccount(account("paid_until" to "2026-12-27T00:00:00Z"), base, "dev_12345678", 0), base, 0)
        assertNotNull(reminder)
        assertNull(RenewalReminderPolicy.candidate(parseAccount(account("paid_until" to "2027-02-01T00:00:00Z"), base, "dev_12345678", 0), base, 0))
        assertEquals(Instant.parse("2026-12-27T00:00:00Z").toEpochMilli(), reminder!!.paidUntilMs)
    }
}
