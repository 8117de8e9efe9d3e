package com.evvivio.android.ui.design

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Declared before HbDefaultType so it is initialised before the styles that use it.
private val HbNoFontPadding = PlatformTextStyle(includeFontPadding = false)

/**
 * Type ramp of the app.
 * All sizes via .sp, tracking in em fractions.
 */
val HbDefaultType: HbType = HbType(
    // Display: serif 600, fs31/lh35.3/tr -0.02
    display1 = serif(31f, 35.3f, 600, -0.02),
    // Heading: serif 600, fs21/lh28.4/tr -0.012
    heading = serif(21f, 28.4f, 600, -0.012),
    // Eyebrow: sans 600, fs10.5/lh14/tr .11
    eyebrow = sans(10.5f, 14f, 600, 0.11),
    // Body (big): sans 400, fs14.5/lh24.4
    body = sans(14.5f, 24.4f),
    // Body sm: sans 400, fs12.5/lh19.4
    bodySm = sans(12.5f, 19.4f, 400, 0.0),

    // stWord: serif 600, fs23/lh29/tr -0.018
    stWord = serif(23f, 29f, 600, -0.018),
    // stPron: sans 400, fs13/lh19.5
    stPron = sans(13f, 19.5f, 400, 0.0),
    // stDef: serif 600, fs16/lh21/tr -0.012
    stDef = serif(16f, 21f, 600, -0.012),
    // stBig: serif 600, fs17/lh22.5/tr -0.012
    stBig = serif(17f, 22.5f, 600, -0.012),
    // stBody: serif 400, fs17/lh22.5/tr -0.012
    stBody = serif(17f, 22.5f, 400, -0.012),
    // stCap: sans 400, fs12.5/lh18.5
    stCap = sans(12.5f, 18.5f, 400, 0.0),
    // stCite: mono 400, fs11/lh15/tr -0.02
    stCite = mono(11f, 15f, 400, -0.02),
    // stNav: sans 600, fs10.5/lh14/tr .1
    stNav = sans(10.5f, 14f, 600, 0.1),

    // O1 item word: serif 600, fs25/lh29/tr -0.022
    o1ItemWord = serif(25f, 29f, 600, -0.022),
    o1Kana = serif(14.5f, 21.5f, 400, 0.0),
    o1Tile = serif(25f, 33.5f, 600, -0.018),
    o1Ghost = serif(17f, 31.6f, 400, 0.0),
    o1Gloss = serif(19f, 26f, 600, -0.014),
    o1Hint = sans(14.5f, 20f, 600, -0.005),

    // O2 item word: serif 600, fs26/lh27.3/tr -0.024
    o2ItemWord = serif(26f, 27.3f, 600, -0.024),
    o2Bubble = sans(14.5f, 20f, 500, -0.005),
    o2Chip = sans(12f, 17f),
    o2Input = sans(14.5f, 20f, 500, 0.01),
    o2Hint = sans(12f, 17f),

    // GF item word: serif 600, fs30/lh30/tr -0.024
    gfItemWord = serif(30f, 30f, 600, -0.024),
    // Maru gloss: serif 600, fs24/lh28.8/tr -0.02
    maruGloss = serif(24f, 28.8f, 600, -0.02),
    morphRe = sans(16f, 22f, 400, -0.005),
    morphMeta = sans(10.5f, 14f, 600, 0.11),
)

/**
 * Serif weight defaults to 600, while sans and mono default to 400, so a serif call without a
 * weight is semibold. Tracking is in em, so it scales with size: -0.02 at 31sp is about -0.62sp.
 */
private fun serif(
    size: Float,
    lineHeight: Float,
    weight: Int = 600,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontFamily = HbFonts.Serif,
    fontSize = size.sp,
    fontWeight = FontWeight(weight),
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.em,
    platformStyle = HbNoFontPadding,
)

/**
 * Size and line height are both sp, so they follow the user's font scale together. Tracking 0.11
 * at 10.5sp adds about 1.16sp between letters.
 */
private fun sans(
    size: Float,
    lineHeight: Float,
    weight: Int = 400,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontFamily = HbFonts.Sans,
    fontSize = size.sp,
    fontWeight = FontWeight(weight),
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.em,
    platformStyle = HbNoFontPadding,
)

/**
 * All three builders share HbNoFontPadding, so the given line height is not enlarged by the font's
 * own padding.
 */
private fun mono(
    size: Float,
    lineHeight: Float,
    weight: Int = 400,
    tracking: Double = 0.0,
): TextStyle = TextStyle(
    fontFamily = HbFonts.Mono,
    fontSize = size.sp,
    fontWeight = FontWeight(weight),
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.em,
    platformStyle = HbNoFontPadding,
)
