package com.garlaza.app

/**
 * resendAfter is an Int; its unit is not fixed by this class.
 */
data class EmailChallenge(val id: String, val expiresAt: String, val resendAfter: Int)
