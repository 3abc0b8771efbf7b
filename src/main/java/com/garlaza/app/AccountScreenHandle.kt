/*
 * Controls a shown account screen: busy state, errors, buttons and dismissal.
 */
package com.garlaza.app

import android.widget.Button

internal interface AccountScreenHandle {
    fun setBusy(busy: Boolean)
    fun showError(message: String) {}
    fun getButton(which: Int): Button
    fun dismiss()
}
