/*
 * Answers libbox's local DNS lookups for gateway host names through an injected resolver and
 * returns only addresses of the requested family. Each lookup runs through BoundedIo with a 4,000
 * ms limit. Raw DNS messages are refused, which matches raw() returning false.
 */
package com.garlaza.app

import android.os.SystemClock
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

class PhysicalGatewayDns(
    private val resolve: (String) -> List<InetAddress>,
) : LocalDNSTransport, AutoCloseable {
    private val io = BoundedIo(4) { SystemClock.elapsedRealtime() }

    override fun raw(): Boolean = false

    override fun exchange(context: ExchangeContext, message: ByteArray) {
        error("Raw queries are not supported by the gateway resolver")
    }

    override fun lookup(context: ExchangeContext, network: String, domain: String) {
        // The addresses reach libbox as one newline-joined string.
        val addresses = io.call(4_000L, {}, { gatewayAddresses(domain, network, resolve) })
        context.success(addresses.joinToString("\n"))
    }

    override fun close() = io.close()
}

fun gatewayAddresses(
    domain: String,
    network: String,
    resolve: (String) -> List<InetAddress>,
): List<String> {
    // Any family other than "ip4" or "ip6" throws IllegalStateException. Trailing dots are
    // removed, and after the zone suffix is dropped, duplicates collapse into one entry.
    val type = when (network) {
        "ip4" -> Inet4Address::class.java
        "ip6" -> Inet6Address::class.java
        else -> error("Invalid gateway address family")
    }
    // Scoped IPv6 addresses carry a "%zone" suffix that is dropped here.
    return resolve(domain.removeSuffix("."))
        .filterIsInstance(type)
        .mapNotNull { it.hostAddress?.substringBefore('%') }
        .distinct()
}
