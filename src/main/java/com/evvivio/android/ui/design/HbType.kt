package com.evvivio.android.ui.design

import androidx.compose.ui.text.TextStyle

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
)
