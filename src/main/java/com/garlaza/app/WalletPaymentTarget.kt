package com.garlaza.app

/**
 * One wallet choice in the payment chooser: the button label and the deep link it opens.
 */
internal data class WalletPaymentTarget(val name: String, val url: String)
