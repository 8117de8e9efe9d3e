/*
 * Gathers the design tokens behind one object, reading colors and type from composition locals.
 */
package com.evvivio.android.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Accessor — Hb.colors.ink, Hb.dimens.gap14 이런 식. */
object Hb {
    val colors: HbColors @Composable @ReadOnlyComposable get() = LocalHbColors.current
    val type:   HbType   @Composable @ReadOnlyComposable get() = LocalHbType.current
    /**
     * Dimensions are a fixed object, so this getter needs no composition.
     */
    val dimens: HbDimens get() = HbDimens
}
