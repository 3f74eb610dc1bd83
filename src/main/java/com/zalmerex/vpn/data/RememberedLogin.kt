/*
 * A remembered email and password; toString hides both.
 */
package com.zalmerex.vpn.data

data class RememberedLogin(
    val email: String,
    val password: String,
) {
    override fun toString(): String = "RememberedLogin(redacted)"
}
