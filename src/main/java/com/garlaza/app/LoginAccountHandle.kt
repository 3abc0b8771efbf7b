/*
 * Updates the views built by LoginAccountScreenPresenter, holding them directly so that each
 * change shows at once on that page.
 */
package com.garlaza.app

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * LoginAccountHandle 更新登录界面的按钮、进度和错误提示。
 */
class LoginAccountHandle internal constructor(
    private val buttons: Map<Int, Button>,
    private val progressView: TextView,
    private val errorView: TextView,
) : AccountScreenHandle {

    /**
     * Throws when the spec had no action for this slot, because no button was created for it.
     */
    override fun getButton(which: Int): Button =
        requireNotNull(buttons[which])

    override fun setBusy(busy: Boolean) {
        // 忙碌时禁用除取消按钮以外的按钮。
        buttons.filterKeys { it != DialogInterface.BUTTON_NEGATIVE }.values.forEach { button ->
            button.isEnabled = !busy
        }
        progressView.visibility = if (busy) View.VISIBLE else View.GONE
        // Going busy hides an earlier error, and leaving busy does not show it again.
        if (busy) errorView.visibility = View.GONE
    }

    override fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    override fun dismiss() = Unit
}
