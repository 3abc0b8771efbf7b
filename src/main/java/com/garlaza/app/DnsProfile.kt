/*
 * Pairs each DNS server address with its TLS name, and alternate swaps between the two profiles.
 */
package com.garlaza.app

enum class DnsProfile(val server: String, val tlsName: String) {
    CLOUDFLARE("1.1.1.1", "cloudflare-dns.com"),
    GOOGLE("8.8.8.8", "dns.google");
    fun alternate(): DnsProfile =
        if (this == CLOUDFLARE) GOOGLE else CLOUDFLARE
}
