/*
 * Pairs an install stage with an optional percent; only the downloading and verifying stages allow
 * cancelling.
 */
package com.zalmerex.vpn.ui

data class UpdateInstallProgress(
    val stage: UpdateInstallStage,
    val percent: Int? = null,
) {
    val canCancel: Boolean
        get() = stage == UpdateInstallStage.DOWNLOADING ||
            stage == UpdateInstallStage.VERIFYING
}
