/*
 * Picks the account entry step and rebuilds account state through injected readers. restoreAccount
 * reads the account, reports it, and then reads regions only when the account permits the current
 * elapsed time. accountAfterManagement keeps an account only while registration is valid and its
 * deviceId matches a non-blank current device id.
 */
package com.garlaza.app

internal fun accountEntryAction(
    account: BillingAccount?,
    registrationInvalid: Boolean
): AccountEntryAction = when {
    // This is checked first, so an invalid registration overrides any loaded account.
    registrationInvalid -> AccountEntryAction.REGISTER
    account == null -> AccountEntryAction.RESTORE
    !account.emailBound -> AccountEntryAction.EMAIL_LOGIN
    else -> AccountEntryAction.MANAGE
}

internal fun restoreAccount(
    previousAccount: BillingAccount?,
    previousRegions: List<Region>,
    readAccount: () -> BillingAccount,
    readRegions: () -> List<Region>,
    nowElapsed: () -> Long,
    onAccountRestored: (BillingAccount) -> Unit = {}
): AccountRefreshResult {
    val account = runCatching(readAccount).getOrElse {
        // If the account read fails, the previous account and regions are kept, with regionFailure
        // false.
        return accountRefreshFailure(previousAccount, previousRegions, it, false)
    }
    onAccountRestored(account)
    // An account that does not permit the time yields empty regions, and readRegions is never
    // called.
    if (!account.permits(nowElapsed())) return AccountRefreshResult(account, emptyList())
    return runCatching(readRegions).fold(
        { AccountRefreshResult(account, it) },
        { error ->
            // Previous regions are kept only when they belong to the same device and account.
            val regions = if (previousAccount != null &&
                account.deviceId == previousAccount.deviceId &&
                account.accountId == previousAccount.accountId
            ) previousRegions else emptyList()
            accountRefreshFailure(account, regions, error, true)
        }
    )
}

private fun accountRefreshFailure(
    account: BillingAccount?,
    regions: List<Region>,
    error: Throwable,
    regionFailure: Boolean
): AccountRefreshResult =
    if ((error as? ApiFailure)?.code in setOf("INVALID_ACCESS_CODE", "ACCOUNT_DELETED")) {
        AccountRefreshResult(null, emptyList(), true, error, regionFailure)
    } else {
        AccountRefreshResult(account, regions, error = error, regionFailure = regionFailure)
    }

internal fun accountAfterManagement(
    account: BillingAccount?,
    currentDeviceId: String?,
    registrationInvalid: Boolean
): BillingAccount? = account?.takeIf {
    !registrationInvalid && !currentDeviceId.isNullOrBlank() && it.deviceId == currentDeviceId
}
