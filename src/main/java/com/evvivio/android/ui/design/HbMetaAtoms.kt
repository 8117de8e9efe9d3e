package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Atoms of the meta line ([HbMetaLine]): unread dot, source name and time.

/** 6dp accent dot for an unread article; a read one keeps the space empty so rows stay aligned. */
@Composable
fun HbUnreadDot(isRead: Boolean) {
    Box(Modifier.size(6.dp).clip(CircleShape).background(if (isRead) Color.Transparent else Hb.colors.accent))
}

/** Feed name in the meta line, one line, cut with an ellipsis past 180dp. */
@Composable
fun HbSourceName(text: String) {
    Text(
        text,
        modifier = Modifier.widthIn(max = 180.dp),
        color = Hb.colors.ink2,
        style = Hb.type.artSrcName,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Already formatted time in the rail style; `ink3` by default. */
@Composable
fun HbTimeText(text: String, color: Color = Hb.colors.ink3) {
    Text(text, color = color, style = Hb.type.artRail, maxLines = 1)
}
