/*
 * Reasons an APK update can fail, carried by ApkUpdateException.
 */
package com.zalmerex.vpn.data

internal enum class ApkUpdateProblem {
    DOWNLOAD,
    INVALID_APK,
    WRONG_APP,
    WRONG_SIGNATURE,
    WRONG_VERSION,
    INCOMPATIBLE,
}
