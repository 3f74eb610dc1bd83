/*
 * Shows how long the connection has run as HH:MM:SS, refreshed by a coroutine that wakes on each
 * whole-second boundary.
 */
package com.zalmerex.vpn.ui

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

@SuppressLint("DefaultLocale")
@Composable
private fun ConnectionElapsed(startedAt: Long) {
    var elapsed by remember(startedAt) { mutableLongStateOf(0L) }
    LaunchedEffect(startedAt) {
        // Refresh on each whole-second boundary of the elapsed time.
        while (true) {
            // Clamped so a startedAt later than now shows zero.
            elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            // Sleeping only the remainder keeps ticks aligned; e.g. at 2,350 ms it waits 650 ms.
            delay(1_000L - elapsed % 1_000L)
        }
    }
    val seconds = elapsed / 1_000L
    // Hours never wrap, so past 99 hours that field grows beyond two digits.
    Text(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
}
