package com.evvivio.android.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Evvivio color tokens.
 */
data class HbColors(
    val paper: Color,
    val paper2: Color,
    val paper3: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val rule: Color,
    val ruleStrong: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val warning: Color,
    val accent: Color,
    val onAccent: Color,
    val isDark: Boolean,
)
