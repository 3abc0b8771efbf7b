/*
 * Pairs a chosen proxy node with an optional connection id and billing account, both null by
 * default.
 */
package com.garlaza.app

data class SelectedConnection(
    val node: ProxyNode,
    val connectionId: String? = null,
    val authorization: BillingAccount? = null,
)
