package com.evvivio.android.ui.pages.login

import android.util.Patterns
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb

// Shows the server's error message centered under the form; shows nothing when there is none.
@Composable
private fun ServerError(message: String?) {
    if (message.isNullOrBlank()) return
    Spacer(Modifier.height(12.dp))
    Text(
        message,
        modifier = Modifier.fillMaxWidth(),
        color = Hb.colors.accent,
        style = Hb.type.meta.copy(fontSize = 12.5.sp),
        textAlign = TextAlign.Center
    )
}

/**
 * Returns the message to show, or null when the value is valid.
 */
internal fun validateEmail(value: String): String? = when {
    value.isBlank() -> "此项为必填项"
    // Trimming lets surrounding spaces pass the pattern check; all-blank input was already caught
    // above.
    !Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches() -> "请输入有效的邮箱地址"
    else -> null
}

private fun validatePassword(value: String): String? = when {
    value.isBlank() -> "此项为必填项"
    // Length counts the untrimmed value, so spaces count toward the six characters.
    value.length < 6 -> "密码至少 6 位"
    else -> null
}
