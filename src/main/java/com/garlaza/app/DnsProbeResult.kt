/*
 * The outcome of one probe: a pass flag plus result tags such as dns or tls.
 */
package com.garlaza.app

data class DnsProbeResult(val passed: Boolean, val results: List<String>)
