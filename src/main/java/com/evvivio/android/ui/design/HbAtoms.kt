package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ======================================================================
// Small building blocks of the pages: rules, labels, heads, marks,
// the segmented switch, state views and loading skeletons.
// ======================================================================

/** Full-width 1dp hairline in `rule`. */
@Composable
fun HbRule() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Hb.colors.rule))
}

/** Eyebrow label: small tracked sans in ink3. */
@Composable
fun HbLabel(text: String) {
    Text(text, color = Hb.colors.ink3, style = Hb.type.label)
}

/** Outlined tag; [gold] draws it in the `warning` gold instead of ink2. */
@Composable
fun HbBadge(text: String, gold: Boolean = false) {
    val tint = if (gold) Hb.colors.warning else Hb.colors.ink2
    val shape = RoundedCornerShape(HbDimens.rXs)
    Text(
        text,
        modifier = Modifier.border(1.dp, if (gold) tint else Hb.colors.ruleStrong, shape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = tint,
        style = Hb.type.label.copy(letterSpacing = 0.04.sp),
        maxLines = 1,
    )
}

/**
 * Section head: `num  TITLE ........ meta`. A blank [num] is left out; [meta] is a note at the
 * right edge.
 */
@Composable
fun HbSectionHead(
    num: String,
    title: String,
    modifier: Modifier = Modifier,
    meta: String? = null,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (num.isNotBlank()) Text(num, color = Hb.colors.accent, style = Hb.type.artRail)
        Text(title, Modifier.weight(1f), color = Hb.colors.ink2, style = Hb.type.label)
        if (meta != null) Text(meta, color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
    }
}

/** A figure over its caption, e.g. a reading count. */
@Composable
fun HbFigure(num: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(num, color = Hb.colors.ink, style = Hb.type.figureNum, maxLines = 1)
        Spacer(Modifier.height(6.dp))
        Text(label, color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
    }
}

/** Thin progress bar; [value] is the filled share, clamped to 0..1. */
@Composable
fun HbMeter(value: Float) {
    val shape = RoundedCornerShape(HbDimens.meter / 2)
    Box(Modifier.fillMaxWidth().height(HbDimens.meter).clip(shape).background(Hb.colors.rule)) {
        Box(
            Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(HbDimens.meter)
                .clip(shape).background(Hb.colors.accent)
        )
    }
}

/** Round pick mark: accent disc with a check when [active], an empty ring otherwise. */
@Composable
fun HbPick(active: Boolean) {
    val c = Hb.colors
    Box(
        Modifier.size(20.dp).clip(CircleShape)
            .background(if (active) c.accent else Color.Transparent)
            .border(1.5.dp, if (active) c.accent else c.ruleStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (active) Icon(Icons.Default.Check, null, Modifier.size(13.dp), c.onAccent)
    }
}

/**
 * Segmented switch across the width: one equal segment per option. The [selected] one is paper
 * text on ink, the rest ink2 on paper. A tap calls [onSelect] with the segment's index.
 */
@Composable
fun HbSeg(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val c = Hb.colors
    val shape = RoundedCornerShape(HbDimens.rSm)
    Row(Modifier.fillMaxWidth().height(34.dp).clip(shape).border(1.dp, c.ruleStrong, shape)) {
        options.forEachIndexed { i, option ->
            val on = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(34.dp)
                    .background(if (on) c.ink else Color.Transparent)
                    .selectable(
                        selected = on,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Tab,
                    ) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option,
                    color = if (on) c.paper else c.ink2,
                    style = Hb.type.meta.copy(fontSize = 13.sp),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Empty / error / hint state: optional icon, title, description and an action below, centred.
 * An empty [title] is left out (a footnote with only [desc]).
 */
@Composable
fun HbStateView(
    title: String,
    desc: String? = null,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = Hb.colors.ink3)
            Spacer(Modifier.height(14.dp))
        }
        if (title.isNotEmpty()) {
            Text(title, color = Hb.colors.ink, style = Hb.type.rowItemName, textAlign = TextAlign.Center)
        }
        if (!desc.isNullOrEmpty()) {
            if (title.isNotEmpty()) Spacer(Modifier.height(6.dp))
            Text(
                desc,
                color = Hb.colors.ink3,
                style = Hb.type.meta.copy(fontSize = 12.5.sp, lineHeight = 20.sp),
                textAlign = TextAlign.Center,
            )
        }
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/**
 * Loading placeholder shaped like a list row: an optional logo square and two bars in paper3.
 */
@Composable
fun HbSkeletonRow(modifier: Modifier = Modifier, showLogo: Boolean = true) {
    val bar = Hb.colors.paper3
    val shape = RoundedCornerShape(HbDimens.rXs)
    Row(
        modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLogo) Box(Modifier.size(HbDimens.feedLogo).clip(shape).background(bar))
        Column(Modifier.weight(1f)) {
            Box(Modifier.fillMaxWidth(0.72f).height(12.dp).clip(shape).background(bar))
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(0.42f).height(10.dp).clip(shape).background(bar))
        }
    }
}

/** Day group head of the reading list, e.g. "昨天". */
@Composable
fun HbDayHead(dayLabel: String) {
    Row(
        Modifier.fillMaxWidth().background(Hb.colors.paper)
            .padding(horizontal = 20.dp).padding(top = 26.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(dayLabel, color = Hb.colors.ink2, style = Hb.type.label)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f).height(1.dp).background(Hb.colors.rule))
    }
}
