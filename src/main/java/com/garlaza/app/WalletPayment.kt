/*
 * Turns a payment link that passes validation into a fixed checkout address, wraps it in one deep
 * link per wallet app, and shows a dialog offering them. walletCheckoutUrl feeds both
 * walletPaymentTargets and the chooser, so a rejected link throws before any dialog is built. The
 * chooser lists one button per target in list order, then a copy-link button. A launched wallet
 * triggers onLaunched and closes the dialog, while a failed launch offers to copy the checkout
 * address.
 */
package com.garlaza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

internal fun walletCheckoutUrl(base: String, paymentUrl: String): String {
    // require throws IllegalArgumentException with this message when validPaymentUrl rejects the
    // pair.
    require(validPaymentUrl(base, paymentUrl)) { "付款链接无效" }
    val current = URI(paymentUrl)
    // Only host and port survive. The scheme is forced to https and the path to /subscribe/, and
    // user info, query and fragment are dropped. The host is lowercased with the root locale so
    // locale rules cannot alter it, and a port of -1 (none given) is left out.
    return URI(
        "https",
        null,
        current.host.lowercase(Locale.ROOT),
        current.port,
        "/subscribe/",
        null,
        null
    ).toASCIIString()
}

/**
 * Builds the wallet deep links that open the checkout page. TokenPocket gets
 * the checkout inside a JSON `params` value; Trust Wallet gets it as an
 * encoded `url` query value; MetaMask gets it as a dapp path.
 */
internal fun walletPaymentTargets(base: String, paymentUrl: String): List<WalletPaymentTarget> {
    val checkout = walletCheckoutUrl(base, paymentUrl)
    // JSON text that is later percent-encoded as a single query value.
    val payload = JSONObject()
        .put("url", checkout)
        .put("chain", "BSC")
        .put("source", "fast VPN")
        .toString()
    return listOf(
        WalletPaymentTarget(
            "TP · TokenPocket",
            "tpdapp://open?params=${payload.urlEncoded()}"
        ),
        WalletPaymentTarget(
            "MetaMask",
            "https://metamask.app.link/dapp/${checkout.removePrefix("https://")}"
        ),
        WalletPaymentTarget(
            "Trust Wallet",
            "trust://open_url?coin_id=20000714&url=${checkout.urlEncoded()}"
        ),
    )
}

/**
 * URLEncoder uses form encoding, where spaces become '+'. A literal '+' is already %2B, so the
 * replace only turns spaces into %20.
 */
private fun String.urlEncoded(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20")

internal fun Activity.showWalletPaymentChooser(
    base: String,
    paymentUrl: String,
    email: String,
    english: Boolean,
    onLaunched: () -> Unit,
): AlertDialog {
    val checkout = walletCheckoutUrl(base, paymentUrl)
    val targets = walletPaymentTargets(base, paymentUrl)
    // 20 density-independent pixels in device pixels, e.g. 40 at density 2.0; the vertical padding
    // is half that.
    val padding = (20 * resources.displayMetrics.density).toInt()
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding / 2, padding, padding / 2)
    }
    TextView(this).apply {
        text = if (english) {
            "4.99 USDT / calendar month · BNB Smart Chain (BSC)\n\n" +
                "Use the same email in the wallet checkout:\n$email\n\n" +
                "Confirm the payment in your wallet, then return here. Membership updates after the server verifies the transfer. Network fees are paid separately in BNB."
        } else {
            "4.99 USDT／自然月 · BNB Smart Chain（BSC）\n\n" +
                "请在钱包付款页登录同一邮箱：\n$email\n\n" +
                "在钱包确认付款后返回本 App，服务器核验到账后更新会员权益。网络手续费由钱包另收 BNB。"
        }
        textSize = 15f
        setTextColor(Color.rgb(30, 30, 30))
        setPadding(0, 0, 0, padding)
        content.addView(this)
    }
    // The dialog is created before the buttons, which still show because they are added to the
    // same content layout.
    val dialog = AlertDialog.Builder(this)
        .setTitle(if (english) "Pay with a wallet" else "选择钱包付款")
        .setView(ScrollView(this).apply { addView(content) })
        .setNegativeButton(if (english) "Close" else "关闭", null)
        .create()

    // Appends a full-width button at least 52 dp tall below everything added so far, so buttons
    // appear in call order.
    fun action(label: String, onClick: () -> Unit) {
        Button(this).apply {
            text = label
            isAllCaps = false
            minHeight = (52 * resources.displayMetrics.density).toInt()
            setOnClickListener { onClick() }
            content.addView(
                this,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

    // Copies the checkout address, not a wallet deep link.
    fun copy() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("fast VPN checkout", checkout))
        Toast.makeText(
            this,
            if (english) "Link copied. Open it in your wallet's DApp browser."
            else "已复制，请在钱包的 DApp 浏览器中打开",
            Toast.LENGTH_LONG
        ).show()
    }

    targets.forEach { target ->
        action(target.name) {
            // Catches the exception startActivity throws when no app handles the link's scheme.
            runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target.url))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                )
            }.onSuccess {
                // Only a successful launch reports onLaunched and closes the chooser; a failure
                // leaves it open beneath the error dialog.
                onLaunched()
                dialog.dismiss()
            }.onFailure {
                AlertDialog.Builder(this)
                    .setTitle(if (english) "Could not open wallet" else "未能打开钱包")
                    .setMessage(
                        if (english) {
                            "Check that ${target.name} is installed, or copy the checkout link into your wallet's DApp browser."
                        } else {
                            "请确认已安装 ${target.name}，或复制付款链接到钱包的 DApp 浏览器中打开。"
                        }
                    )
                    .setPositiveButton(if (english) "Copy link" else "复制付款链接") { _, _ -> copy() }
                    .setNegativeButton(if (english) "Cancel" else "取消", null)
                    .show()
            }
        }
    }
    // Always the last button, for wallets that have no deep link above.
    action(if (english) "Other wallet · Copy checkout link" else "其他钱包 · 复制付款链接") {
        copy()
    }
    dialog.show()
    return dialog
}
