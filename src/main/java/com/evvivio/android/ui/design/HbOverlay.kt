/*
 * Shared overlay composables: a modal bottom sheet with a grip and optional title, selectable rows
 * and notes to fill it, a two-button confirmation dialog, and a toast host that shows a message
 * and hides it on a timer. HbSheet and HbConfirmDialog return early when open is false, so the
 * caller owns that flag and must clear it from onDismiss (and from onConfirm) for the overlay to
 * leave composition. The toast works in two steps: rememberHbToast keeps one HbToastState across
 * recompositions, and HbToastHost reads its message, animates the pill in and out, and calls
 * clear() 2200 ms after each new message.
 */
package com.evvivio.android.ui.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/** Selectable row inside a sheet, with an optional description and a check mark when picked. */
@Composable
fun HbSheetItem(
    text: String,
    modifier: Modifier = Modifier,
    desc: String? = null,
    picked: Boolean = false,
    /** Destructive item → accent-colored text. */
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = Hb.colors
    // Remembered so the same source survives recomposition; it is passed to clickable with a null
    // indication, so tapping the row shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource, null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all width left after the 18dp icon and 12dp gap, so
        // long text wraps instead of pushing the check mark out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // danger only changes the title colour; it is independent of picked, so a row can be
            // both.
            Text(text, color = if (danger) colors.accent else colors.ink,
                style = Hb.type.body.copy(fontSize = 15.sp))
            // A null desc adds neither text nor spacer, so the row keeps single-line height.
            if (desc != null) {
                Spacer(Modifier.height(3.dp))
                Text(desc, color = colors.ink3,
                    style = Hb.type.meta.copy(fontSize = 12.sp))
            }
        }
        // Checked → accent; not checked → transparent, keeping its space so the row doesn't shift
        Icon(Icons.Default.Check, contentDescription = null,
            modifier = Modifier.size(18.dp).alpha(if (picked) 1f else 0f),
            tint = colors.accent)
    }
}

/** Small explanatory note inside a sheet. */
@Composable
fun HbSheetNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 6.dp),
        color = Hb.colors.ink3,
        style = Hb.type.meta.copy(fontSize = 12.sp),
    )
}

/**
 * Bottom sheet on a Material modal sheet: paper background, rounded top corners,
 * a ruleStrong grip and an optional title.
 * @param title Non-null → shown at the top of the sheet in the artTitle style.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HbSheet(
    open: Boolean,
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable () -> Unit,
) {
    // The caller owns open and must set it false in onDismiss; because the sheet leaves
    // composition, its sheet state is created fresh each time it opens.
    if (!open) return
    val colors = Hb.colors
    // skipPartiallyExpanded = true opens the sheet straight to its full content height with no
    // half-way stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = HbDimens.rSheet, topEnd = HbDimens.rSheet),
        containerColor = colors.paper,
        scrimColor = Color(0x6614120F),
        dragHandle = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Clip comes before background so the grip's fill gets the 2dp rounded corners.
                Box(Modifier.size(34.dp, HbDimens.sheetGrip).clip(RoundedCornerShape(2.dp))
                    .background(colors.ruleStrong))
            }
        },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
            // With a null title the content starts directly under the grip's 14dp bottom padding.
            if (title != null) {
                Text(
                    title,
                    modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp),
                    color = colors.ink,
                    style = Hb.type.artTitle,
                )
            }
            content()
        }
    }
}

/**
 * Confirmation dialog: paper panel with a rule border and the message in prose style.
 * Confirm → HbBtn Ink (Danger when destructive); Cancel → HbBtn Line; both 40dp high.
 */
@Composable
fun HbConfirmDialog(
    open: Boolean,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    dismissText: String = "取消",
    danger: Boolean = false,
) {
    // As with HbSheet, the Dialog is only composed while open is true.
    if (!open) return
    val colors = Hb.colors
    val shape = RoundedCornerShape(HbDimens.rMd)
    // Back press or a tap outside reaches the same onDismiss as the Cancel button.
    Dialog(onDismissRequest = onDismiss) {
        // widthIn then fillMaxWidth caps the panel at 302dp on wide windows and lets it shrink on
        // narrow ones. Clip comes before background, and the border reuses the shape so its
        // corners match.
        Column(
            modifier = Modifier
                .widthIn(max = 302.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(colors.paper)
                .border(1.dp, colors.rule, shape)
                .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 16.dp),
        ) {
            Text(
                message,
                color = colors.ink,
                style = Hb.type.prose.copy(fontSize = 15.sp, lineHeight = 25.sp),
            )
            Spacer(Modifier.height(20.dp))
            // Both buttons have weight(1f), so they split the row equally; at the 302dp cap, 302 −
            // 40 padding = 262dp, minus the 10dp gap leaves 126dp per button.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                // onConfirm is passed through alone; the dialog does not call onDismiss after it,
                // so the caller must close the dialog itself.
                HbBtn(
                    text = confirmText,
                    onClick = onConfirm,
                    variant = if (danger) HbBtnVariant.Danger else HbBtnVariant.Ink,
                    modifier = Modifier.weight(1f).height(40.dp),
                )
                HbBtn(
                    text = dismissText,
                    onClick = onDismiss,
                    variant = HbBtnVariant.Line,
                    modifier = Modifier.weight(1f).height(40.dp),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Toast: ink pill with paper text, centered near the bottom of the screen.
// ---------------------------------------------------------------------------

@Composable
fun rememberHbToast(): HbToastState = remember { HbToastState() }

@Composable
fun HbToastHost(state: HbToastState, modifier: Modifier = Modifier) {
    // The host reads message on each recomposition and uses it as the effect key, so the timer
    // depends on this value.
    val message = state.message
    // Auto-dismiss 2.2s after a message appears
    LaunchedEffect(message) {
        if (message != null) {
            // A new, different message cancels the running effect and restarts the full 2200 ms
            // wait; setting a message equal to the current one keeps the same key, so the timer is
            // not restarted.
            delay(2200)
            state.clear()
        }
    }
    // BottomCenter places the pill at the bottom of whatever height the caller's modifier gives
    // the host, so the host's size decides where the toast appears.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        // Each slide moves by half the pill's own height; a 40px pill enters from 20px below its
        // resting place.
        AnimatedVisibility(
            visible = message != null,
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 },
        ) {
            // The outer padding keeps long messages 28dp from the sides and lifts the pill 92dp
            // off the bottom; clip, background and the inner padding then form the pill itself.
            Box(
                modifier = Modifier
                    .padding(horizontal = 28.dp)
                    .padding(bottom = 92.dp)
                    .clip(RoundedCornerShape(HbDimens.rSm))
                    .background(Hb.colors.ink)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
            ) {
                // AnimatedVisibility keeps this content composed during the exit animation, when
                // message is already null, so the fallback to an empty string keeps the Text valid
                // while the pill fades out.
                Text(
                    message ?: "",
                    color = Hb.colors.paper,
                    style = Hb.type.meta.copy(fontSize = 12.5.sp),
                )
            }
        }
    }
}
