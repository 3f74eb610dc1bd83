/*
 * Lists the customer-service sections, each with an icon and a label that pairs Chinese and
 * English text.
 */
package com.zalmerex.vpn.ui

/**
 * The language returns these constants from values() in declaration order.
 */
enum class ServiceSection(val label: Copy, val icon: Glyph) {
    PLANS(Copy("购买套餐", "Plans"), Glyph.BAG),
    ORDERS(Copy("订单记录", "Orders"), Glyph.RECEIPT),
    TRAFFIC(Copy("流量明细", "Traffic"), Glyph.CHART),
    INVITES(Copy("邀请好友", "Invitations"), Glyph.PEOPLE),
    SUPPORT(Copy("在线客服", "Live support"), Glyph.HEADSET),
    TICKETS(Copy("我的工单", "My tickets"), Glyph.RECEIPT),
    NEWS(Copy("公告", "Announcements"), Glyph.BELL),
    SETTINGS(Copy("系统设置", "Settings"), Glyph.SETTINGS),
    ACCOUNT(Copy("我的账户", "My account"), Glyph.ACCOUNT)
}
