/*
 * Flags telling which extra inputs a registration must collect.
 */
package com.zalmerex.vpn.data

data class RegistrationRequirements(
    val requiresEmailCode: Boolean,
    val requiresInviteCode: Boolean,
    val requiresCaptcha: Boolean,
)
