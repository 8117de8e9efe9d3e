/*
 * Draws the foldable head of one feed group, a label at the start and the unread count and chevron
 * pushed to the end. The whole row is one click target that calls back into the caller, which owns
 * the collapsed flag. The row itself keeps no state.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbLabel

/**
 * Head of a feed group: name, its unread count (left out at 0) and a chevron that points right
 * while [collapsed]; a tap anywhere calls [onToggle].
 */
@Composable
fun HbGroupHead(group: String, unread: Int, collapsed: Boolean, onToggle: () -> Unit) {
    // Ripple indication is turned off by the null argument. Role.Button tells accessibility
    // services the row acts as a button.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Hb.colors.paper)
            .clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onToggle)
            .padding(horizontal = 20.dp)
            .padding(top = 22.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HbLabel(group)
        // Takes up all free width, pushing the count and chevron to the row's end.
        Spacer(Modifier.weight(1f))
        // Same meta style as other secondary text, with only the size overridden to 12sp.
        if (unread > 0) Text("$unread 未读", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
        // The content description names what a tap will do: 展开 while folded, 收起 while open.
        Icon(
            if (collapsed) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowDown,
            contentDescription = if (collapsed) "展开" else "收起",
            modifier = Modifier.size(16.dp),
            tint = Hb.colors.ink3,
        )
    }
}
