/*
 * Pairs a proxy node's id, provider, label and region with its outbound JSON object.
 */
package com.garlaza.app

import org.json.JSONObject

data class ProxyNode(
    val id: String,
    val providerId: String,
    val label: String,
    val regionCode: String,
    val regionName: String,
    val outbound: JSONObject
)
