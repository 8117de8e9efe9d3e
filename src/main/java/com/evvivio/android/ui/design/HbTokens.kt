/*
 * Holds the two fixed HbColors palettes that HbTheme switches between; the arguments are
 * positional, so their order must follow the HbColors constructor.
 */
package com.evvivio.android.ui.design

import androidx.compose.ui.graphics.Color

// Light and dark palettes of the skin.

internal val HbLightColors = HbColors(
    Color(0xFFFBFAF8), Color(0xFFF3F0EA),
    Color(0xFFEAE6DD), Color(0xFF17150F), Color(0xFF56524A),
    Color(0xFF736E66), Color(0xFFE2DDD2), Color(0xFFCFC8BA), Color(0xFFFFFFFF),
    Color(0xFFF3F0EA), Color(0xFFEAE6DD),
    Color(0xFF8A5A12), Color(0xFFC1442E),
    Color(0xFFFFFFFF), false,
)

/**
 * Used by HbTheme when dark is true; keep its argument order aligned with HbLightColors.
 */
internal val HbDarkColors = HbColors(
    Color(0xFF121110), Color(0xFF1C1A17),
    Color(0xFF262320), Color(0xFFEDE9E1), Color(0xFFA29C92),
    Color(0xFF8A857C), Color(0xFF2A2723), Color(0xFF3A3631), Color(0xFF1C1A17),
    Color(0xFF262320), Color(0xFF262320),
    Color(0xFFD9A04A), Color(0xFFDE6A50),
    Color(0xFF121110), true,
)
