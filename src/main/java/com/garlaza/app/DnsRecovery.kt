/*
 * Probes with the preferred profile and retries once with the other profile only when the first
 * probe failed with a dns tag and no tls or http tag. The other profile becomes preferred only if
 * that retry passes, and stillCurrent is checked between steps so that a stale run reports
 * failure.
 */
package com.garlaza.app

class DnsRecovery {
    private var preferred = DnsProfile.CLOUDFLARE

    fun verify(
        stillCurrent: () -> Boolean,
        beforeFallback: (DnsProbeResult) -> Unit,
        attempt: (DnsProfile) -> DnsProbeResult,
    ): DnsProbeResult {
        if (!stillCurrent()) return DnsProbeResult(false, emptyList())
        val profile = preferred
        val first = attempt(profile)
        if (!stillCurrent()) return first.copy(passed = false)
        if (first.passed || "dns" !in first.results || first.results.any { it in setOf("tls", "http") }) return first
        beforeFallback(first)
        // First has not passed at this point, because a passing result already returned above.
        if (!stillCurrent()) return first
        val alternate = profile.alternate()
        val fallback = attempt(alternate)
        if (!stillCurrent()) return fallback.copy(passed = false)
        if (fallback.passed) preferred = alternate
        return fallback
    }
}
