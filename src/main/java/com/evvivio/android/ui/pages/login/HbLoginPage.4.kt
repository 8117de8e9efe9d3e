package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.rememberCountdown

// ── 找回密码表单 ──────────────────────────────────────────────────────────────

@Composable
private fun HbResetForm(
    loading: Boolean,
    sendingCode: Boolean,
    codeSentTick: Int,
    serverError: String?,
    onSendCode: (String) -> Unit,
    onNotify: (String) -> Unit,
    onReset: (email: String, password: String, code: String) -> Unit,
    onBack: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    var emailErr by remember { mutableStateOf<String?>(null) }
    var codeErr by remember { mutableStateOf<String?>(null) }
    var passwordErr by remember { mutableStateOf<String?>(null) }

    val (countdown, startCountdown) = rememberCountdown()

    // Keyed on a counter so every successful send restarts the countdown, even if the same value
    // was sent before. A tick of 0 means nothing has been sent yet, so the first composition
    // neither starts the timer nor shows the notice.
    LaunchedEffect(codeSentTick) {
        if (codeSentTick > 0) {
            startCountdown()
            onNotify("验证码已发送到您的邮箱")
        }
    }

    // Only the email is checked here. The countdown starts when the parent bumps codeSentTick, not
    // on the tap, so a failed send leaves the button usable.
    fun sendCodeAction() {
        emailErr = validateEmail(email)
        if (emailErr != null) return
        onSendCode(email.trim())
    }

    fun handleReset() {
        // All three checks run before returning, so every invalid field shows its error at once.
        emailErr = validateEmail(email)
        passwordErr = validatePassword(password)
        // The field keeps only digits and caps them at 6 (a pasted "12-34 56" becomes "123456"),
        // so a length check is the only test needed.
        codeErr = if (code.length != 6) "请输入 6 位验证码" else null
        if (emailErr != null || passwordErr != null || codeErr != null) return
        // The email is sent trimmed, but the password is sent exactly as typed.
        onReset(email.trim(), password, code)
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Row(
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onBack,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.KeyboardArrowLeft, null, Modifier.size(17.dp), tint = Hb.colors.ink2)
            Text("返回登录", style = Hb.type.meta.copy(fontSize = 13.sp), color = Hb.colors.ink2)
        }
        Spacer(Modifier.height(24.dp))
        Text("找回密码", style = Hb.type.headline, color = Hb.colors.ink)
        Spacer(Modifier.height(24.dp))

        HbField(
            value = email,
            onValueChange = { email = it; emailErr = null },
            label = "注册邮箱",
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(24.dp))

        HbField(
            value = code,
            onValueChange = {
                code = it.filter(Char::isDigit).take(6)
                codeErr = null
            },
            label = "邮箱验证码",
            placeholder = "6 位数字",
            error = codeErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailing = {
                val label = when {
                    // Sending is checked before the countdown, so the label reads "sending" while
                    // a request is in flight. The click stays disabled for both states, which
                    // stops duplicate code requests.
                    sendingCode -> "发送中…"
                    countdown > 0 -> "${countdown}s"
                    else -> "获取验证码"
                }
                Text(
                    label,
                    style = Hb.type.meta.copy(fontSize = 12.5.sp),
                    color = if (countdown > 0 || sendingCode) Hb.colors.ink3 else Hb.colors.accent,
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = countdown == 0 && !sendingCode,
                            onClick = ::sendCodeAction,
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                )
            },
        )
        Spacer(Modifier.height(24.dp))

        HbField(
            value = password,
            onValueChange = { password = it; passwordErr = null },
            label = "新密码",
            placeholder = "至少 6 位",
            error = passwordErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        ServerError(serverError)
        Spacer(Modifier.height(24.dp))

        // Disabled while loading so the reset cannot be submitted twice.
        HbBtn(
            text = "重置密码",
            onClick = ::handleReset,
            fullWidth = true,
            enabled = !loading,
        )
    }
}
