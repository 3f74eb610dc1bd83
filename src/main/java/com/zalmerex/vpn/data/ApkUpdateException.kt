/*
 * Exception carrying the ApkUpdateProblem that stopped an APK update.
 */
package com.zalmerex.vpn.data

internal class ApkUpdateException(
    val problem: ApkUpdateProblem,
) : Exception()
