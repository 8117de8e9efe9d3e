package com.evvivio.android.ui.design

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * One TextStyle per named text role. As a data class, copy() can replace a single style and keep
 * the rest, and equality compares every style.
 */
data class HbType(
    val display: TextStyle,
    val headline: TextStyle,
    val label: TextStyle,
    val body: TextStyle,
    val meta: TextStyle,
    val leadTitle: TextStyle,
    val leadExcerpt: TextStyle,
    val briefTitle: TextStyle,
    val artTitle: TextStyle,
    val artTitleRead: TextStyle,
    val artExcerpt: TextStyle,
    val artRail: TextStyle,
    val artSrcName: TextStyle,
    val datelineDate: TextStyle,
    val datelineQuote: TextStyle,
    val articleTitle: TextStyle,
    val prose: TextStyle,
    val interestName: TextStyle,
    val appbarFilter: TextStyle,
    val figureNum: TextStyle,
    val quotaNow: TextStyle,
    val bylineName: TextStyle,
    val rowItemName: TextStyle,
    val rowItemDesc: TextStyle,
    val btn: TextStyle,
    val input: TextStyle,
    val fieldLabel: TextStyle,
    val fieldError: TextStyle,
    /** Page title inside the app bar. */
    val navTitle: TextStyle,
)

// Declared before hbDefaultType so it is initialised before the styles that use it.
private val HbNoFontPadding = PlatformTextStyle(includeFontPadding = false)

/**
 * Type ramp of the app, the default of [HbTheme].
 * All sizes via .sp, tracking in em fractions.
 */
val hbDefaultType: HbType = HbType(
    // Display: serif 600, fs31/lh35.3/tr -0.02
    display = serif(31f, 35.3f, 600, -0.02),
    // Headline: serif 600, fs21/lh28.4/tr -0.012
    headline = serif(21f, 28.4f, 600, -0.012),
    // Label (eyebrow): sans 600, fs10.5/lh14/tr .11
    label = sans(10.5f, 14f, 600, 0.11),
    // Body (big): sans 400, fs14.5/lh24.4
    body = sans(14.5f, 24.4f),
    // Meta: sans 400, fs12.5/lh19.4; callers resize it with copy()
    meta = sans(12.5f, 19.4f, 400, 0.0),

    // Lead title: serif 600, fs23/lh29/tr -0.018
    leadTitle = serif(23f, 29f, 600, -0.018),
    // Lead excerpt: sans 400, fs13/lh21
    leadExcerpt = sans(13f, 21f, 400, 0.0),
    // Brief title: serif 600, fs16/lh21/tr -0.012
    briefTitle = serif(16f, 21f, 600, -0.012),
    // Art title: serif 600, fs17/lh22.5/tr -0.012; read rows drop to 400
    artTitle = serif(17f, 22.5f, 600, -0.012),
    artTitleRead = serif(17f, 22.5f, 400, -0.012),
    // Art excerpt: sans 400, fs12.5/lh18.5
    artExcerpt = sans(12.5f, 18.5f, 400, 0.0),
    // Art rail (times, counts): mono 400, fs11/lh15/tr -0.02
    artRail = mono(11f, 15f, 400, -0.02),
    // Source name: sans 600, fs11.5/lh15/tr .02
    artSrcName = sans(11.5f, 15f, 600, 0.02),

    // Dateline date: serif 600, fs25/lh29/tr -0.022
    datelineDate = serif(25f, 29f, 600, -0.022),
    datelineQuote = serif(14.5f, 21.5f, 400, 0.0),
    // Article title: serif 600, fs25/lh33.5/tr -0.018
    articleTitle = serif(25f, 33.5f, 600, -0.018),
    prose = serif(17f, 31.6f, 400, 0.0),
    interestName = serif(19f, 26f, 600, -0.014),
    appbarFilter = sans(14.5f, 20f, 600, -0.005),

    // Figures: serif 600, fs26/lh27.3/tr -0.024; the quota number fs30
    figureNum = serif(26f, 27.3f, 600, -0.024),
    quotaNow = serif(30f, 30f, 600, -0.024),
    bylineName = serif(19f, 24f, 600, -0.014),
    rowItemName = sans(14.5f, 20f, 500, -0.005),
    rowItemDesc = sans(12f, 17f),
    btn = sans(14.5f, 20f, 500, 0.01),
    input = sans(16f, 22f, 400, -0.005),
    fieldLabel = sans(10.5f, 14f, 600, 0.11),
    fieldError = sans(12f, 17f),
    // Nav title: serif 600, fs17/lh22.5/tr -0.012
    navTitle = serif(17f, 22.5f, 600, -0.012),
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
    fontFamily = HbFonts.serif,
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
    fontFamily = HbFonts.sans,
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
    fontFamily = HbFonts.mono,
    fontSize = size.sp,
    fontWeight = FontWeight(weight),
    lineHeight = lineHeight.sp,
    letterSpacing = tracking.em,
    platformStyle = HbNoFontPadding,
)
