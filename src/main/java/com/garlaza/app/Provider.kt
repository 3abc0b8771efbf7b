/*
 * Describes one subscription provider, with its cached node count and refresh time.
 */
package com.garlaza.app

data class Provider(val id: String, val name: String, val url: String, val enabled: Boolean, val count: Int, val refreshedAt: Long)
