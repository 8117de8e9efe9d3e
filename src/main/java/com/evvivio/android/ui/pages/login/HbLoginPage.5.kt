package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb

/** 切换密码可见性的眼睛图标（无点击水波纹）。 */
@Composable
private fun EyeAffix(visible: Boolean, onToggle: () -> Unit) {
    val ink3 = Hb.colors.ink3
    // The icon shows the action a tap performs, so VisibilityOff appears while the password is
    // visible. clickable comes before padding, so the whole 34dp box takes taps while the glyph
    // draws in the inner 18dp (34 − 2×8).
    Icon(
        imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = "显示或隐藏密码",
        tint = ink3,
        modifier = Modifier
            .size(34.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggle)
            .padding(8.dp),
    )
}

/** 可点击的链接文字。 */
@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    val ink2 = Hb.colors.ink2
    val style = Hb.type.meta.copy(fontSize = 12.sp)
    Text(
        text = text,
        color = ink2,
        style = style,
        modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
    )
}

/** 协议条：用户协议与隐私政策链接。 */
@Composable
private fun TermsNote(onOpenTerms: () -> Unit, onOpenPrivacy: () -> Unit) {
    // Plain text and links are separate children, so only the two link segments take taps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Text("登录即代表同意", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.5.sp))
        LinkText("用户协议", onOpenTerms)
        Text("与", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.5.sp))
        LinkText("隐私政策", onOpenPrivacy)
    }
}
