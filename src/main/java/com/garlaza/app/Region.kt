/*
 * Holds one region's display data, with optional latency and a fastest flag.
 */
package com.garlaza.app

data class Region(
    val code: String,
    val name: String,
    val nodeCount: Int,
    val latencyMs: Int? = null,
    val fastest: Boolean = false,
)
