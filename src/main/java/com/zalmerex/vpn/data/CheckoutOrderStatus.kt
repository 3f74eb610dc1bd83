/*
 * The states a checkout order can report, including UNKNOWN.
 */
package com.zalmerex.vpn.data

enum class CheckoutOrderStatus { UNKNOWN, PENDING, PROCESSING, CANCELLED, COMPLETED, DISCOUNTED }
