/*
 * Turns an AccountScreenSpec into a shown screen and returns its handle.
 */
package com.garlaza.app

internal interface AccountScreenPresenter {
    fun show(spec: AccountScreenSpec, cancelled: () -> Unit): AccountScreenHandle
}
