package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The skin's button. [variant] picks ground, border and height (the Sm variants and Quiet are
 * [HbDimens.btnSm] high, the rest [HbDimens.btn]); [fullWidth] stretches it across its parent.
 * A disabled button turns to paper3/ink3 and takes no taps; while [loading] a spinner covers the
 * text (the width stays) and taps are ignored. A height in [modifier] wins over the variant's.
 */
@Composable
fun HbBtn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: HbBtnVariant = HbBtnVariant.Ink,
    enabled: Boolean = true,
    loading: Boolean = false,
    fullWidth: Boolean = false,
) {
    val c = Hb.colors
    val small = variant == HbBtnVariant.InkSm || variant == HbBtnVariant.Sm ||
        variant == HbBtnVariant.LineSm || variant == HbBtnVariant.Quiet
    // ground / text / border of the enabled button; null border = none
    val (ground, ink, line) = when (variant) {
        HbBtnVariant.Ink, HbBtnVariant.InkSm -> Triple(c.ink, c.paper, null)
        HbBtnVariant.Danger -> Triple(c.accent, c.onAccent, null)
        HbBtnVariant.Sm -> Triple(c.paper2, c.ink, null)
        HbBtnVariant.Line, HbBtnVariant.LineSm -> Triple(Color.Transparent, c.ink, c.ruleStrong)
        HbBtnVariant.Quiet -> Triple(Color.Transparent, c.ink2, null)
        HbBtnVariant.Ghost -> Triple(Color.Transparent, c.ink, null)
    }
    // Disabled: filled grounds fade to paper3, borders to rule, text to ink3 in every variant.
    val bg = if (enabled || ground == Color.Transparent) ground else c.paper3
    val fg = if (enabled) ink else c.ink3
    val border = if (enabled) line else line?.let { c.rule }
    val shape = RoundedCornerShape(HbDimens.rSm)
    Box(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(if (small) HbDimens.btnSm else HbDimens.btn)
            .clip(shape)
            .background(bg)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled && !loading,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (small) 14.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text stays laid out (transparent) under the spinner, so the button keeps its width.
        Text(
            text,
            modifier = Modifier.alpha(if (loading) 0f else 1f),
            color = fg,
            style = if (small) Hb.type.btn.copy(fontSize = 13.sp) else Hb.type.btn,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 1.6.dp)
        }
    }
}

/** Text-only action in accent (bars, footers); no ripple. */
@Composable
fun HbTextBtn(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 6.dp, vertical = 8.dp),
        color = Hb.colors.accent,
        style = Hb.type.meta.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
    )
}

/** Square icon button ([HbDimens.iconBtn]) with an ink icon; no ripple. */
@Composable
fun HbIconBtn(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) {
    Box(
        Modifier
            .size(HbDimens.iconBtn)
            .clip(RoundedCornerShape(HbDimens.rSm))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = Hb.colors.ink)
    }
}
