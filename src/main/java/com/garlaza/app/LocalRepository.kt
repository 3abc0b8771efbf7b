/*
 * Keeps subscription providers and their parsed nodes as JSON in a SecureStore and serves them
 * through NodeRepository. Providers are added, toggled and removed inside store.update. refresh
 * downloads each enabled provider's URL, parses it and overwrites that provider's cached nodes.
 * Every read rebuilds Provider and ProxyNode values from the stored JSON, so regions and allocate
 * see whatever the last successful refresh wrote.
 */
package com.garlaza.app

import java.security.SecureRandom
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class LocalRepository(private val store: SecureStore) : NodeRepository {
    // Subscription lines carry no billing account.
    override fun account(): BillingAccount = throw UnsupportedOperationException("订阅线路没有账户")

    fun providers(): List<Provider> {
        val arr = store.read().optJSONArray("providers") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // A missing enabled flag counts as true, and count is 0 until a refresh has stored
            // nodes.
            Provider(p.getString("id"), p.getString("name"), p.getString("url"), p.optBoolean("enabled", true), p.optJSONArray("nodes")?.length() ?: 0, p.optLong("refreshed_at"))
        }
    }

    fun add(name: String, url: String) {
        requireHttps(url.trim())
        store.update { root ->
            val list = root.optJSONArray("providers") ?: JSONArray()
            for (i in 0 until list.length()) {
                // Only exact matches on the trimmed URL are rejected, so a different letter case
                // or a trailing slash is stored as a new provider.
                if (list.getJSONObject(i).getString("url") == url.trim()) throw IllegalArgumentException("该订阅已经添加")
            }
            // The default name's number is taken before this put, so a blank name added after two
            // stored providers ends in 3.
            list.put(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.trim().ifBlank { "订阅 ${list.length() + 1}" }).put("url", url.trim()).put("enabled", true).put("nodes", JSONArray()))
            root.put("providers", list)
        }
    }

    fun setEnabled(id: String, enabled: Boolean) = store.update { root ->
        val list = root.optJSONArray("providers") ?: return@update
        for (i in 0 until list.length()) if (list.getJSONObject(i).getString("id") == id) list.getJSONObject(i).put("enabled", enabled)
    }

    fun remove(id: String) = store.update { root ->
        val list = root.optJSONArray("providers") ?: return@update
        // An unknown id leaves the list unchanged but still rewrites it.
        val next = (0 until list.length()).map { list.getJSONObject(it) }.filterNot { it.getString("id") == id }
        root.put("providers", JSONArray(next))
    }

    private fun nodes(): List<ProxyNode> {
        val root = store.read()
        val providers = root.optJSONArray("providers") ?: JSONArray()
        return (0 until providers.length()).flatMap { i ->
            val p = providers.getJSONObject(i)
            // Disabled providers yield no nodes here, but their cached nodes stay stored for when
            // they are enabled again.
            if (!p.optBoolean("enabled", true)) emptyList() else {
                val nodes = p.optJSONArray("nodes") ?: JSONArray()
                (0 until nodes.length()).map { j ->
                    val n = nodes.getJSONObject(j)
                    ProxyNode(n.getString("id"), p.getString("id"), "", n.getString("region_code"), n.getString("region_name"), n.getJSONObject("outbound"))
                }
            }
        }
    }

    /**
     * Each region takes its name from the first node with that code and counts all such nodes.
     */
    override fun regions(): List<Region> = nodes().groupBy { it.regionCode }.map { (code, list) -> Region(code, list.first().regionName, list.size) }.sortedBy { it.name }

    override fun refresh(): List<Region> {
        val active = providers().filter { it.enabled }
        if (active.isEmpty()) throw IllegalArgumentException("请先添加并启用订阅")
        var ok = 0
        active.forEach { p ->
            try {
                val result = SubscriptionParser.parse(SafeHttp.request(p.url), p.id)
                // An empty parse is treated as a failure, so it cannot wipe nodes cached earlier.
                if (result.nodes.isEmpty()) throw IllegalArgumentException("未解析到支持的线路")
                store.update { root ->
                    val list = root.getJSONArray("providers")
                    for (i in 0 until list.length()) {
                        val item = list.getJSONObject(i)
                        if (item.getString("id") == p.id) {
                            item.put("nodes", JSONArray(result.nodes.map { n -> JSONObject().put("id", n.id).put("region_code", n.regionCode).put("region_name", n.regionName).put("outbound", n.outbound) }))
                            item.put("refreshed_at", System.currentTimeMillis())
                        }
                    }
                }
                ok++
            } catch (_: Exception) { /* skip this provider; its cached nodes stay */ }
        }
        // The call fails only when every provider failed; with three enabled and one failing, it
        // returns regions built from two fresh lists and one cached list.
        if (ok <= 0) throw IllegalArgumentException("订阅更新失败，请检查网络、订阅有效期及格式")
        return regions()
    }

    override fun allocate(regionCode: String, excludedIds: Set<String>, forceReselect: Boolean): SelectedConnection {
        // The region code auto matches every region, and excluded ids are dropped before picking.
        val available = nodes().filter { (regionCode == "auto" || it.regionCode == regionCode) && it.id !in excludedIds }
        if (available.isEmpty()) throw IllegalArgumentException("当前地区没有可用线路，请更新订阅或更换地区")
        // Each remaining node has an equal chance of being picked.
        return SelectedConnection(available[SecureRandom().nextInt(available.size)])
    }
}
