/*
 * Bundles the parsed proxy nodes with any warning messages and a metadata count.
 */
package com.garlaza.app

data class ParseResult(val nodes: List<ProxyNode>, val warnings: List<String>, val metadataCount: Int)
