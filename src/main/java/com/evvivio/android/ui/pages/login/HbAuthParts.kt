package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbCheckbox
import com.evvivio.android.ui.design.rememberCountdown

// Parts of the login page's forms: the error line, the code link with its wait, the agreement row.

/** The server's error under a form, in accent; nothing when [message] is null or blank. */
@Composable
fun HbErrorLabel(message: String?) {
    if (message.isNullOrBlank()) return
    Spacer(Modifier.height(10.dp))
    Text(message, color = Hb.colors.accent, style = Hb.type.fieldError)
}

/**
 * "获取验证码" link at the right edge. Each new [tick] above 0 (a code went out) starts the 60s
 * wait, shown as "Ns 后重发". While [sending] or waiting it reads ink3 and takes no taps. With
 * [enabled] false it also reads ink3 but still calls [onSend], so the caller can say what is
 * missing; otherwise it is accent.
 */
@Composable
fun HbCodeCountdown(sending: Boolean, tick: Int, enabled: Boolean = true, onSend: () -> Unit) {
    val (remain, start) = rememberCountdown()
    LaunchedEffect(tick) { if (tick > 0) start() }
    val idle = !sending && remain == 0
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Text(
            text = when {
                sending -> "发送中…"
                remain > 0 -> "${remain}s 后重发"
                else -> "获取验证码"
            },
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = idle,
                    role = Role.Button,
                    onClick = onSend,
                )
                .padding(vertical = 6.dp),
            color = if (idle && enabled) Hb.colors.accent else Hb.colors.ink3,
            style = Hb.type.meta.copy(fontSize = 12.5.sp),
        )
    }
}

/** Agreement check box with links to the terms and the privacy policy. */
@Composable
fun AgreeRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    val style = Hb.type.meta.copy(fontSize = 12.5.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        HbCheckbox(agreed, onAgreedChange)
        Spacer(Modifier.width(10.dp))
        Text("我已阅读并同意", color = Hb.colors.ink3, style = style)
        AgreeLink("《用户协议》", onOpenTerms)
        Text("与", color = Hb.colors.ink3, style = style)
        AgreeLink("《隐私政策》", onOpenPrivacy)
    }
}

@Composable
private fun AgreeLink(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            role = Role.Button,
            onClick = onClick,
        ),
        color = Hb.colors.ink,
        style = Hb.type.meta.copy(fontSize = 12.5.sp),
    )
}
