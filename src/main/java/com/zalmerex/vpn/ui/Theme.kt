/*
 * The app's colours and language: six palettes (three ThemeChoice values, each light and dark),
 * the LocalPalette and LocalChinese composition locals every screen reads, tr for picking the
 * Chinese or English text, and ZalmeRexTheme, which provides them together with a matching
 * Material colour scheme.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zalmerex.vpn.data.ThemeChoice

val LocalPalette = staticCompositionLocalOf { palette(ThemeChoice.MINT, false) }
val LocalChinese = staticCompositionLocalOf { false }

@Composable
fun tr(zh: String, en: String): String = if (LocalChinese.current) zh else en

@Composable
fun tr(copy: Copy): String = copy.text(LocalChinese.current)

/**
 * Light palettes put a dark accent on white panels, dark ones a light accent on dark panels, so
 * accent text and button labels keep a readable contrast in both.
 */
fun palette(theme: ThemeChoice, dark: Boolean): Palette {
    // accent, hero start, hero end for each theme and mode.
    val (accent, heroA, heroB) = when (theme) {
        ThemeChoice.MINT -> if (dark) Triple(0xFF5FD9AE, 0xFF173D35, 0xFF14282E) else Triple(0xFF0B7A5A, 0xFFD4F3E6, 0xFFE6F4FB)
        ThemeChoice.BLUE -> if (dark) Triple(0xFF7FB2FF, 0xFF182C4A, 0xFF151F33) else Triple(0xFF1D5BBF, 0xFFD9E7FC, 0xFFEAF2FB)
        ThemeChoice.VIOLET -> if (dark) Triple(0xFFC2A4FF, 0xFF2C2047, 0xFF1D1A33) else Triple(0xFF6A3DBD, 0xFFE8DEFB, 0xFFF1ECFB)
    }
    val a = Color(accent)
    return if (dark) {
        Palette(
            canvas = Color(0xFF0F1317), panel = Color(0xFF181E24), raised = Color(0xFF212932),
            stroke = Color(0xFF33404B), text = Color(0xFFEDF2F5), secondary = Color(0xFFA9B5BE),
            tint = a.copy(alpha = 0.18f), accent = a, signal = Color(0xFFFFC65C), button = a,
            onButton = Color(0xFF0B1216), heroA = Color(heroA), heroB = Color(heroB), error = Color(0xFFFF8F87),
        )
    } else {
        Palette(
            canvas = Color(0xFFF3F6F8), panel = Color(0xFFFFFFFF), raised = Color(0xFFF8FAFB),
            stroke = Color(0xFFD5DDE3), text = Color(0xFF111A21), secondary = Color(0xFF52606B),
            tint = a.copy(alpha = 0.12f), accent = a, signal = Color(0xFF9A6100), button = a,
            onButton = Color(0xFFFFFFFF), heroA = Color(heroA), heroB = Color(heroB), error = Color(0xFFB3261E),
        )
    }
}

/** Provides the palette, the language and a Material scheme built from the same colours. */
@Composable
fun ZalmeRexTheme(theme: ThemeChoice, dark: Boolean, chinese: Boolean, content: @Composable () -> Unit) {
    val p = palette(theme, dark)
    val scheme = if (dark) {
        darkColorScheme(primary = p.accent, onPrimary = p.onButton, background = p.canvas, onBackground = p.text,
            surface = p.panel, onSurface = p.text, surfaceVariant = p.raised, onSurfaceVariant = p.secondary,
            surfaceContainerHigh = p.panel, outline = p.stroke, error = p.error)
    } else {
        lightColorScheme(primary = p.accent, onPrimary = p.onButton, background = p.canvas, onBackground = p.text,
            surface = p.panel, onSurface = p.text, surfaceVariant = p.raised, onSurfaceVariant = p.secondary,
            surfaceContainerHigh = p.panel, outline = p.stroke, error = p.error)
    }
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalPalette provides p, LocalChinese provides chinese) {
            Surface(Modifier.fillMaxSize(), color = p.canvas, contentColor = p.text) {
                CompositionLocalProvider(LocalContentColor provides p.text, content = content)
            }
        }
    }
}
