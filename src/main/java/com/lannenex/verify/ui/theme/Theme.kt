/*
 * Holds the app's fixed dark color palette and wraps composable content in a MaterialTheme built
 * from it, so components inside NfcVerifyTheme take their colors from these values.
 */
package com.lannenex.verify.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Night = Color(0xFF0B1220)
val Surface = Color(0xFF141C2E)
val Card = Color(0xFF1B2540)
val Accent = Color(0xFF2DD4BF)
val AccentDim = Color(0xFF0F766E)
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)
val Danger = Color(0xFFF87171)
val Warning = Color(0xFFFBBF24)

/**
 * Only the roles named here are overridden; the rest keep darkColorScheme defaults.
 */
private val scheme = darkColorScheme(
    primary = Accent,
    onPrimary = Night,
    secondary = AccentDim,
    background = Night,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = Card,
    onSurfaceVariant = TextSecondary,
    error = Danger,
    onError = Night,
)

@Composable
fun NfcVerifyTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system theme.
    MaterialTheme(colorScheme = scheme, content = content)
}
