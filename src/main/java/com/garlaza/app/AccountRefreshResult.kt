/*
 * Holds one restore outcome: the account, its regions, and which failure occurred.
 */
package com.garlaza.app

internal data class AccountRefreshResult(
    val account: BillingAccount?,
    val regions: List<Region>,
    val registrationInvalid: Boolean = false,
    val error: Throwable? = null,
    val regionFailure: Boolean = false
)
