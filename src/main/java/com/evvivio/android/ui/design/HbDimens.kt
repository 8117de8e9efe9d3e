/*
 * Fixed sizes in dp for spacing, corner radii, bars, controls and images, shared as one object and
 * read through Hb.dimens without composition.
 */
package com.evvivio.android.ui.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HbDimens {
    val gap6  = 6.dp
    val gap10 = 10.dp
    val gap14 = 14.dp
    val gap18 = 18.dp
    val gap24 = 24.dp
    val gap32 = 32.dp
    val band  = 20.dp
    val bandTop    = 26.dp
    val bandBottom = 26.dp

    val rXs   = 3.dp
    val rSm   = 5.dp
    val rMd   = 8.dp
    val rSheet = 18.dp

    val statusBar = 46.dp
    val appbar    = 50.dp
    val tabbar    = 62.dp

    /**
     * Icon buttons and small buttons share the 38dp size.
     */
    val iconBtn: Dp = 38.dp
    val btn:     Dp = 46.dp
    val btnSm:   Dp = 38.dp
    val input:   Dp = 44.dp

    val rowMin:    Dp = 58.dp
    val setRowMin: Dp = 54.dp

    val sheetGrip: Dp = 3.dp
    val switchW: Dp = 42.dp
    val switchH: Dp = 25.dp
    val meter:   Dp = 4.dp

    val thumb:      Dp = 68.dp
    val briefThumb: Dp = 100.dp
    val feedLogo:   Dp = 26.dp
    val artLogo:    Dp = 16.dp

    /**
     * This is width over height, so dividing a 320dp width by it gives a height of 180dp.
     */
    const val LEAD_RATIO = 1.7777778f  // 16:9
}
