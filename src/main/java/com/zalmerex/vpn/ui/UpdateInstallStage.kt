/*
 * Enumerates the stages an update install can report through UpdateInstallProgress.
 */
package com.zalmerex.vpn.ui

enum class UpdateInstallStage {
    DOWNLOADING,
    VERIFYING,
    DISCONNECTING,
    READY,
    INSTALLING,
}
