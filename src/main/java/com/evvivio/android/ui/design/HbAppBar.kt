/*
 * Compose chrome for pages: HbAppBar lays out a fixed-height bar whose weighted title slot sits
 * between optional leading and trailing slots and feeds ink colour and the navTitle style to what
 * it hosts; HbAppBarTitle is a one-line ellipsised text meant for that slot, and HbTabItem is a
 * bottom-bar tab whose icon and label switch together between accent and ink3.
 */
package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top bar of a page ([HbDimens.appbar] high, paper ground): `[leading] title [trailing]`.
 * The title slot takes the width left over and styles plain `Text` as [HbType.navTitle] in ink;
 * [divider] draws a hairline under the bar.
 */
@Composable
fun HbAppBar(
    modifier: Modifier = Modifier,
    divider: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    title: @Composable RowScope.() -> Unit = {},
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The paper background is on the outer Column, so it spans the divider row as well as the bar.
    Column(modifier.fillMaxWidth().background(Hb.colors.paper)) {
        Row(
            Modifier.fillMaxWidth().height(HbDimens.appbar).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a leading slot the gap to the title is 4dp; without one, the 6dp row padding
            // plus the 14dp spacer gives 20dp.
            leading?.invoke()
            // Without a leading button the title lines up with the page's 20dp margin.
            Spacer(Modifier.size(if (leading == null) 14.dp else 4.dp))
            // weight(1f) lets the title row take all the width leading and trailing leave, so
            // trailing stays at the right edge even when the title is empty.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Providing both locals lets plain Text or Icon content in the slot pick up ink
                // and navTitle without setting them itself.
                CompositionLocalProvider(LocalContentColor provides Hb.colors.ink) {
                    ProvideTextStyle(Hb.type.navTitle) { title() }
                }
            }
            if (trailing != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = trailing,
                )
            }
        }
        // The rule is a 1dp HbRule below the fixed-height row, so a bar with divider is 1dp taller
        // than HbDimens.appbar.
        if (divider) HbRule()
    }
}

/** A one-line title for [HbAppBar]'s title slot. */
@Composable
fun RowScope.HbAppBarTitle(text: String) {
    // weight(1f) needs a RowScope, hence the extension receiver; with maxLines = 1 a long title is
    // cut with an ellipsis inside the slot.
    Text(
        text,
        modifier = Modifier.weight(1f),
        color = Hb.colors.ink,
        style = Hb.type.navTitle,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One tab of the bottom bar: icon over label, accent when [active], ink3 otherwise; no ripple.
 */
@Composable
fun HbTabItem(
    label: String,
    icon: ImageVector,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tint = if (active) Hb.colors.accent else Hb.colors.ink3
    // selectable with Role.Tab reports the selected state to accessibility; indication = null
    // drops the ripple, and the remembered source keeps one instance across recompositions.
    Column(
        modifier
            .fillMaxHeight()
            .selectable(
                selected = active,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no description; the label Text below is what accessibility reads for the
        // tab.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.height(3.dp))
        Text(label, color = tint, style = Hb.type.meta.copy(fontSize = 10.5.sp, lineHeight = 14.sp))
    }
}
