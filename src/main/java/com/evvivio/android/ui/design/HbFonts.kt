package com.evvivio.android.ui.design

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.evvivio.android.R

/** Font families shared by the skin. */
object HbFonts {
    /**
     * Noto Serif SC, bundled as Regular (400) and SemiBold (600), so Compose renders a serif face that
     * carries Chinese glyphs.
     */
    val serif: FontFamily = FontFamily(
        Font(R.font.noto_serif_sc_regular, FontWeight.Normal),
        Font(R.font.noto_serif_sc_semibold, FontWeight.SemiBold),
    )
    /** Platform default sans. */
    val sans: FontFamily = FontFamily.Default
    /** Platform monospace. */
    val mono: FontFamily = FontFamily.Monospace
}
