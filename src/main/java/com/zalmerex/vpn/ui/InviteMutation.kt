/*
 * Lists the three kinds of change applied to invites.
 */
package com.zalmerex.vpn.ui

enum class InviteMutation {
    GENERATE,
    TRANSFER,
    WITHDRAW
}
