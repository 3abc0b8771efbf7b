/*
 * Implements NodeRepository against an HTTP service whose root URL comes from the settings,
 * sending the device token with every request through SafeHttp and the injectable connection
 * factory. account reads the billing status, optionally trying a second connection factory through
 * ControlFallback. refresh turns the region list into Region values. allocate asks the server to
 * reserve a connection, checks the reply, and on any failure after the connection ID is read it
 * sends a DELETE so the reservation is not left behind. release sends that same DELETE for a
 * finished connection.
 */
package com.garlaza.app

import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RemoteRepository(
    private val settings: AppSettings,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val accountFallback: ((URL) -> HttpURLConnection)? = null,
) : NodeRepository {
    // The root URL is read once at construction, so later changes in the settings are not seen by
    // this instance.
    private val base = settings.remoteUrl()

    // A blank token throws IllegalArgumentException before any request is sent.
    private fun token(): String = settings.deviceToken().ifBlank { throw IllegalArgumentException("设备尚未登记") }

    private fun request(
        url: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
    ) = SafeHttp.request(url, method, token, body, open = open)

    override fun account(): BillingAccount {
        // The sample time is taken on the monotonic clock before the network wait and is passed to
        // parseAccount with the reply.
        val sampledAt = SystemClock.elapsedRealtime()
        val token = token()
        // When a fallback factory is given, the primary attempt gets 6 s instead of 15 s.
        val raw = ControlFallback.read(
            primary = {
                SafeHttp.request(
                    url = "$base/v1/account",
                    token = token,
                    timeoutMs = if (accountFallback == null) 15_000 else 6_000,
                    open = open,
                )
            },
            fallback = accountFallback?.let { fallback ->
                {
                    // The fallback uses its own connection factory and an 8 s timeout.
                    SafeHttp.request(
                        url = "$base/v1/account",
                        token = token,
                        timeoutMs = 8_000,
                        open = fallback,
                    )
                }
            },
        )
        val account = JSONObject(raw)
        return parseAccount(account, base, settings.deviceId(), sampledAt)
    }

    override fun regions(): List<Region> = emptyList()

    override fun refresh(): List<Region> {
        val raw = request("$base/v1/regions", "GET", token())
        val regions = JSONObject(raw).getJSONArray("regions")
        // Filtered entries become null and are dropped, so a region with node_count 3 and no
        // available field is kept, and one with node_count 0 is removed.
        return (0 until regions.length()).mapNotNull { i ->
            val value = regions.getJSONObject(i)
            // 只保留可用且有节点的地区；缺少 available 字段时视为可用。
            if (value.optBoolean("available", true) && value.optInt("node_count") > 0) {
                // A JSON null or negative latency becomes null, so -1 is treated as unknown.
                Region(
                    code = value.getString("code"),
                    name = value.getString("name"),
                    nodeCount = value.getInt("node_count"),
                    latencyMs = if (value.isNull("latency_ms")) null else value.optInt("latency_ms").takeIf { it >= 0 },
                    fastest = value.optBoolean("fastest"),
                )
            } else {
                null
            }
        }
    }

    @Throws(URISyntaxException::class, JSONException::class)
    override fun allocate(regionCode: String, excludedIds: Set<String>, forceReselect: Boolean): SelectedConnection {
        val localSampledAt = SystemClock.elapsedRealtime()
        val body = JSONObject()
            .put("region_code", regionCode)
            .put("device_id", settings.deviceId())
            .put("force_reselect", forceReselect)
            .put("exclude_node_ids", JSONArray(excludedIds.toList()))
        val value = JSONObject(request("$base/v1/connections", "POST", token(), body))
        // This is read outside the try, so a reply without connection_id throws and no DELETE is
        // sent.
        val connectionId = value.getString("connection_id")
        return try {
            // 优先使用分配响应中的授权信息；缺失时重新读取账号状态。
            val account = value.optJSONObject("authorization")
                ?.let { parseAccount(it, base, settings.deviceId(), localSampledAt) }
                ?: account()
            // From here on, any exception reaches the catch below and releases the reserved
            // connection.
            val activeAccount = account.requireActive()
            val region = value.getJSONObject("region")
            val outbound = value.getJSONObject("outbound")
            // The ID is later placed directly into a URL path, so only letters, digits and hyphens
            // are accepted.
            require(Regex("[a-zA-Z0-9-]+").matches(connectionId)) { "服务响应格式不正确" }
            // The server must not return a node the caller excluded, and unless "auto" was asked
            // for, the region code must match the request.
            require(value.getString("node_id") !in excludedIds &&
                (regionCode == "auto" || region.getString("code") == regionCode)
            ) { "服务返回了不同地区，请刷新后重试" }
            requireGateway(base, outbound)
            SelectedConnection(
                node = ProxyNode(
                    value.getString("node_id"),
                    "gateway",
                    "",
                    region.getString("code"),
                    region.getString("name"),
                    outbound,
                ),
                connectionId = connectionId,
                authorization = activeAccount,
            )
        } catch (e: Exception) {
            // 分配结果不可用时释放服务端已保留的连接。
            if (Regex("[a-zA-Z0-9-]+").matches(connectionId)) {
                // A failed release is swallowed so that the original exception is the one
                // rethrown.
                runCatching { request("$base/v1/connections/$connectionId", "DELETE", token()) }
            }
            throw e
        }
    }

    override fun release(connection: SelectedConnection) {
        // A missing or malformed ID returns without any request.
        val id = connection.connectionId?.takeIf { Regex("[a-zA-Z0-9-]+").matches(it) } ?: return
        runCatching { request("$base/v1/connections/$id", "DELETE", token()) }
    }
}
