/*
 * Returns NativeRuntime's traffic counters directly, as a LongArray.
 */
package com.zalmerex.vpn.tunnel

internal fun readTraffic(): LongArray? = NativeRuntime.traffic()
