package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ======================================================================
// HbMultiSelect — pick marks and the bulk-action bar shown while a screen's
// HbMultiSelectState is enabled. Both render nothing when not selecting.
// ======================================================================

private val PICK_MARK_SIZE = 19.dp

/** Per-screen (remember'd) multi-select state. Read [HbMultiSelectState.enabled] to
 *  know whether selecting; read [HbMultiSelectState.pickedCount]/[HbMultiSelectState.isPicked]
 *  for the pick marks + bulk bar. */
@Composable
fun rememberHbMultiSelectState(): HbMultiSelectState = remember { HbMultiSelectState() }

/**
 * The round selection checkbox shown while the screen's
 * [HbMultiSelectState.enabled] is set. Filled accent + a check when [key] is picked, else a
 * hollow ring. Renders nothing when not selecting (so callers can drop it in
 * unconditionally). The mark is just the visual.
 */
@Composable
fun HbPickMark(state: HbMultiSelectState, key: String, modifier: Modifier = Modifier) {
    // Returning before any layout means the mark takes no space when not selecting, so rows can
    // include it unconditionally.
    if (!state.enabled) return
    val c = Hb.colors
    val picked = state.isPicked(key)
    Box(
        modifier = modifier.size(PICK_MARK_SIZE).clip(CircleShape)
            .background(if (picked) c.accent else Color.Transparent)
            .border(1.5.dp, if (picked) c.accent else c.ruleStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (picked) {
            // The null content description leaves the icon unannounced; the mark is visual only.
            Icon(Icons.Default.Check, null, Modifier.size(12.dp), c.onAccent)
        }
    }
}

/**
 * The 'selecting' bottom toolbar: 全选/取消全选 + 已选 N unit + the single
 * bulk action ([actionLabel]). The action is DISABLED until something is picked.
 * [onSelectAll]/[onAction] are invoked by the two buttons. Renders nothing when not selecting.
 */
@Composable
fun HbBulkBar(
    state: HbMultiSelectState,
    unit: String,
    actionLabel: String,
    allPicked: Boolean,
    onSelectAll: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar emits nothing outside selection mode, so a screen can keep it in its layout at all
    // times.
    if (!state.enabled) return
    val c = Hb.colors
    Column(modifier.fillMaxWidth().background(c.paper), verticalArrangement = Arrangement.Top,
           horizontalAlignment = Alignment.Start) {
        HbRule()
        // Row height matches HbDimens.tabbar.
        Row(Modifier.fillMaxWidth().height(HbDimens.tabbar).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // allPicked comes from the caller, and the same onSelectAll runs for both labels, so
            // the caller decides whether a tap picks all or clears all.
            HbTextBtn(if (allPicked) "取消全选" else "全选", onSelectAll)
            // The weighted spacer pushes the count and the action to the right edge.
            Spacer(Modifier.weight(1f))
            Text("已选 ${state.pickedCount} $unit", color = c.ink3,
                style = Hb.type.meta.copy(fontSize = 12.5.sp))
            Spacer(Modifier.width(14.dp))
            // Zero picks disables the action, so this button never calls onAction with an empty
            // selection.
            HbBtn(actionLabel, onAction, variant = HbBtnVariant.InkSm, enabled = state.pickedCount > 0)
        }
    }
}
