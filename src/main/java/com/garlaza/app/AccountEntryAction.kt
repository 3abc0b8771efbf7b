/*
 * Lists the four outcomes that accountEntryAction chooses from an account's state.
 */
package com.garlaza.app

internal enum class AccountEntryAction {
    RESTORE,
    EMAIL_LOGIN,
    MANAGE,
    REGISTER
}
