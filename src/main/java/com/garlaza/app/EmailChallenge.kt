package com.garlaza.app

/**
 * resendAfter is the wait in seconds before another code may be sent.
 */
data class EmailChallenge(val id: String, val expiresAt: String, val resendAfter: Int)
