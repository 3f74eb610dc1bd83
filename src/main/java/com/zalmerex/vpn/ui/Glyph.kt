/*
 * Enumerates the named icons the UI can show, one constant per symbol, covering navigation tabs
 * and actions.
 */
package com.zalmerex.vpn.ui

enum class Glyph {
    HOME,
    NODES,
    SERVICES,
    ACCOUNT,
    POWER,
    GLOBE,
    ROUTE,
    ARROW,
    UP,
    DOWN,
    REFRESH,
    SHIELD,
    BELL,
    BAG,
    RECEIPT,
    CHART,
    PEOPLE,
    HEADSET,
    BACK,
    SETTINGS,
    SHARE,
    CHECK,
    CLOSE,
    CLOCK,
    INFO,
    SPEED,
    STOP,
    COPY,
    PLUS,
    SEND,
    LOG_OUT,
    EXTERNAL
}
