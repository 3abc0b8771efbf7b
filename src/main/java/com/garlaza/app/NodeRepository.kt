/*
 * Declares account and region access, a refresh, allocation of a SelectedConnection for a region
 * code with a set of excluded ids, and release, which does nothing by default.
 */
package com.garlaza.app

import java.net.URISyntaxException

import org.json.JSONException

interface NodeRepository {
    fun account(): BillingAccount
    fun regions(): List<Region>
    fun refresh(): List<Region>

    @Throws(URISyntaxException::class, JSONException::class)
    fun allocate(
        regionCode: String,
        excludedIds: Set<String>,
        forceReselect: Boolean,
    ): SelectedConnection

    fun release(connection: SelectedConnection) = Unit
}
