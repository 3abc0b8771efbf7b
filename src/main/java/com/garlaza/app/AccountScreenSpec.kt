/*
 * Builds a screen description through chained setters that each return the same spec: a title, an
 * optional message, an optional custom view and buttons. The properties change only through these
 * setters, while actions stays a public mutable map.
 */
package com.garlaza.app

import android.content.DialogInterface
import android.view.View

internal class AccountScreenSpec {
    data class Action(val label: String, val click: ((Any?, Int) -> Unit)?)

    var title: String = ""
        private set
    var message: String? = null
        private set
    var content: View? = null
        private set

    /**
     * Keyed by DialogInterface button constant. Insertion order is kept, and setting a key again
     * replaces its action in its first position.
     */
    val actions = LinkedHashMap<Int, Action>()

    fun setTitle(value: String): AccountScreenSpec = apply { title = value }
    fun setMessage(value: String): AccountScreenSpec = apply { message = value }
    fun setView(value: View): AccountScreenSpec = apply { content = value }
    fun setPositiveButton(
        value: String,
        click: ((Any?, Int) -> Unit)?
    ): AccountScreenSpec = apply {
        actions[DialogInterface.BUTTON_POSITIVE] = Action(value, click)
    }

    fun setNeutralButton(
        value: String,
        click: ((Any?, Int) -> Unit)?
    ): AccountScreenSpec = apply {
        actions[DialogInterface.BUTTON_NEUTRAL] = Action(value, click)
    }

    fun setNegativeButton(
        value: String,
        click: ((Any?, Int) -> Unit)?
    ): AccountScreenSpec = apply {
        actions[DialogInterface.BUTTON_NEGATIVE] = Action(value, click)
    }
}
