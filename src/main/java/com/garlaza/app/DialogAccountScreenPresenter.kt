/*
 * Builds an AlertDialog from an AccountScreenSpec, shows it straight away and returns a handle
 * that can fetch its buttons, dismiss it or toggle a busy state. Cancelling the dialog calls the
 * cancelled callback, while a button click passes the dialog and button id to that action's
 * handler.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button

internal class DialogAccountScreenPresenter(private val activity: Activity) : AccountScreenPresenter {
    override fun show(spec: AccountScreenSpec, cancelled: () -> Unit): AccountScreenHandle {
        val builder =
            AlertDialog.Builder(activity)
                .setTitle(spec.title)
                .setOnCancelListener { cancelled() }
        spec.message?.let(builder::setMessage)
        spec.content?.let(builder::setView)
        // The builder holds one button per slot, so a later action on the same slot replaces an
        // earlier one.
        spec.actions.forEach { (which, action) ->
            val click = action.click?.let { handler -> DialogInterface.OnClickListener { dialog, id -> handler(dialog, id) } }
            // Any key other than neutral or negative becomes the positive button.
            when (which) {
                DialogInterface.BUTTON_NEUTRAL -> builder.setNeutralButton(action.label, click)
                DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(action.label, click)
                else -> builder.setPositiveButton(action.label, click)
            }
        }
        val dialog = builder.create()
        // The dialog is shown before the handle is returned, because getButton can give null until
        // then.
        dialog.show()
        return object : AccountScreenHandle {
            override fun getButton(which: Int): Button = dialog.getButton(which)

            override fun dismiss() {
                dialog.dismiss()
            }

            override fun setBusy(busy: Boolean) {
                // The negative button stays enabled, so the user can still back out while busy.
                listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL).forEach {
                    dialog.getButton(it)?.isEnabled = !busy
                }
            }
        }
    }
}
