package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage

// ======================================================================
// Images through Coil. A thumbnail that is missing or fails leaves its
// paper2 box (a skeleton); logos and avatars fall back to a monogram.
// ======================================================================

/** Article thumbnail, cropped into a rounded paper2 box that stays empty until it loads. */
@Composable
fun HbThumb(url: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        modifier = modifier.clip(RoundedCornerShape(HbDimens.rXs)).background(Hb.colors.paper2),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Round user avatar. Shows [imageUrl] when it loads, else [fallbackGlyph] on paper3 (serif when
 * [serif]); [photo] rings the circle with a hairline, for the picture the user is editing.
 */
@Composable
fun HbAvatar(
    imageUrl: String?,
    fallbackGlyph: String,
    size: Dp,
    serif: Boolean = false,
    photo: Boolean = false,
) {
    val ring = if (photo) Modifier.border(1.dp, Hb.colors.ruleStrong, CircleShape) else Modifier
    val family = if (serif) HbFonts.serif else HbFonts.sans
    HbImageOrMonogram(imageUrl, fallbackGlyph, Modifier.size(size).then(ring), CircleShape, size, family)
}

/** Round monogram: the serif [glyph] on paper3, e.g. for a feed without a picture. */
@Composable
fun HbMonoAvatar(glyph: String, size: Dp = 38.dp) {
    HbMonogram(glyph, Modifier.size(size), CircleShape, size, HbFonts.serif)
}

/**
 * Feed logo in a small rounded square; without a loadable [logo] it shows the first character of
 * [name]. [alpha] dims it (read rows).
 */
@Composable
fun HbSourceLogo(
    logo: String?,
    name: String,
    size: Dp = HbDimens.feedLogo,
    alpha: Float = 1f,
) {
    val glyph = name.trim().firstOrNull()?.toString() ?: "·"
    HbImageOrMonogram(
        logo, glyph, Modifier.size(size).alpha(alpha), RoundedCornerShape(HbDimens.rXs), size, HbFonts.serif,
    )
}

/** The image at [url] in [shape]; the monogram while it loads, when it fails or when there is none. */
@Composable
private fun HbImageOrMonogram(
    url: String?,
    glyph: String,
    modifier: Modifier,
    shape: Shape,
    size: Dp,
    family: FontFamily,
) {
    if (url.isNullOrBlank()) {
        HbMonogram(glyph, modifier, shape, size, family)
        return
    }
    SubcomposeAsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(shape),
        contentScale = ContentScale.Crop,
        loading = { HbMonogram(glyph, Modifier.size(size), shape, size, family) },
        error = { HbMonogram(glyph, Modifier.size(size), shape, size, family) },
    )
}

@Composable
private fun HbMonogram(glyph: String, modifier: Modifier, shape: Shape, size: Dp, family: FontFamily) {
    Box(modifier.clip(shape).background(Hb.colors.paper3), contentAlignment = Alignment.Center) {
        // The glyph takes about 45% of the box: 11.7sp in a 26dp logo, 25sp in a 56dp avatar.
        Text(
            glyph,
            color = Hb.colors.ink2,
            style = Hb.type.meta.copy(
                fontFamily = family,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.45f).sp,
                lineHeight = (size.value * 0.5f).sp,
            ),
            maxLines = 1,
        )
    }
}
