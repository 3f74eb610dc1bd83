/*
 * Shows one snackbar, preferring notice over connectionIssue, and clears only a notice afterward.
 */
package com.zalmerex.vpn.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNotice(
    notice: String?,
    connectionIssue: String?,
    snack: SnackbarHostState,
    model: AppModel,
) {
    val message = notice ?: connectionIssue ?: return
    // This suspends until the snackbar is dismissed, so dismissNotice runs only after it closes.
    snack.showSnackbar(message)
    if (notice != null) {
        model.dismissNotice()
    }
}
