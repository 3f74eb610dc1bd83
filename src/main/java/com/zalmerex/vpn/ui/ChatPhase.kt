/*
 * The three states of chat content: loading, ready or failed.
 */
package com.zalmerex.vpn.ui

enum class ChatPhase {
    LOADING,
    READY,
    FAILED
}
