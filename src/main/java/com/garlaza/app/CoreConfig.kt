/*
 * Assembles a core configuration document from a node's outbound and a policy's dns and route
 * sections, adding a local resolver, a TUN inbound and a loopback probe inbound. The node and
 * policy objects are copied before editing, so callers' JSON is not changed.
 */
package com.garlaza.app

import org.json.JSONArray
import org.json.JSONObject

/** 生成核心 JSON 配置：代理出站、DNS、TUN 入站与本地健康探测入站。 */
internal object CoreConfig {
    fun build(
        node: ProxyNode,
        probePort: Int,
        policy: JSONObject,
        statsPort: Int = 0,
        statsSecret: String = "",
        dnsProfile: DnsProfile = DnsProfile.CLOUDFLARE,
    ): String {
        // The string round-trip copies the outbound; its server domain is resolved through the
        // local gateway-dns added below.
        val proxy = JSONObject(node.outbound.toString()).put("tag", "proxy")
        proxy.put("domain_resolver", "gateway-dns")
        val document = JSONObject()
        document.put("log", JSONObject().put("disabled", true))
        // With the default port 0 the experimental block is omitted and statsSecret is not
        // checked.
        if (statsPort > 0) {
            // 统计接口只监听回环地址，并要求至少 32 个字符的密钥。
            require(statsSecret.length >= 32)
            document.put(
                "experimental",
                JSONObject().put(
                    "clash_api",
                    JSONObject()
                        .put("external_controller", "127.0.0.1:$statsPort")
                        .put("secret", statsSecret),
                ),
            )
        }
        // getJSONObject throws if the policy has no dns object; the copy keeps the edits below out
        // of the policy.
        val dns = JSONObject(policy.getJSONObject("dns").toString())
        val servers = dns.getJSONArray("servers")
        for (index in 0 until servers.length()) {
            val server = servers.getJSONObject(index)
            // secure-dns 服务器改为经代理出站的 DoH。
            if (server.optString("tag") == "secure-dns") {
                server.put("type", "https")
                    .put("server", dnsProfile.server)
                    .put("path", "/dns-query")
                    .put("detour", "proxy")
                    .put("tls", JSONObject().put("enabled", true).put("server_name", dnsProfile.tlsName))
            }
        }
        // Appended after the loop, so the rewrite never touches it.
        servers.put(JSONObject().put("type", "local").put("tag", "gateway-dns"))
        document.put("dns", dns)
        // TUN 入站使用私有地址段；另有一个仅监听回环的 mixed 入站用于健康探测。
        val inbounds = JSONArray()
        inbounds.put(
            JSONObject()
                .put("type", "tun")
                .put("tag", "vpn-tun")
                .put("address", JSONArray(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126")))
                .put("mtu", 1500)
                .put("auto_route", true)
                .put("strict_route", true)
                .put("stack", "mixed"),
        )
        inbounds.put(
            JSONObject()
                .put("type", "mixed")
                .put("tag", "health-probe")
                .put("listen", "127.0.0.1")
                .put("listen_port", probePort),
        )
        document.put("inbounds", inbounds)
        // Outbound order is proxy, then direct.
        document.put(
            "outbounds",
            JSONArray()
                .put(proxy)
                .put(JSONObject().put("type", "direct").put("tag", "direct")),
        )
        // 路由规则直接复制自策略。
        document.put("route", JSONObject(policy.getJSONObject("route").toString()))
        // Also throws if the policy has no route object.
        return document.toString()
    }
}
