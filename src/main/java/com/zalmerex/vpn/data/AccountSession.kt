/*
 * Holds a signed-in session; toString hides the email and authorization.
 */
package com.zalmerex.vpn.data

data class AccountSession(
    val email: String,
    val authorization: String,
    val origin: String,
) {
    override fun toString(): String = "AccountSession(redacted)"
}
