/*
 * Groups an access token, its expiry, an email address and an account id.
 */
package com.garlaza.app

class EmailSession(
    val accessToken: String,
    val expiresAt: String,
    val email: String,
    val accountId: String,
)
