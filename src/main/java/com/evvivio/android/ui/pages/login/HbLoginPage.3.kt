package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbCheckbox
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.rememberCountdown

/**
 * Shared vertical gap between fields and around the divider.
 */
private val RegisterFieldGap = 24.dp

private val LoginPanelHorizontalPadding = 20.dp

/* ----- Register (邮箱注册) ----- */

@Composable
private fun HbRegisterForm(
    loading: Boolean,
    sendingCode: Boolean,
    codeSentTick: Int,
    serverError: String?,
    onSendCode: (email: String, password: String) -> Unit,
    onNotify: (String) -> Unit,
    onRegister: (code: String) -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // Form input; each field's error below is cleared as soon as that field changes.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var agree by remember { mutableStateOf(false) }
    var showPwd by remember { mutableStateOf(false) }

    var emailErr by remember { mutableStateOf<String?>(null) }
    var codeErr by remember { mutableStateOf<String?>(null) }
    var pwdErr by remember { mutableStateOf<String?>(null) }
    var agreeErr by remember { mutableStateOf(false) }

    // first: seconds remaining, second: starts the countdown
    val countdown = rememberCountdown()

    // Keyed on the tick, so each new value restarts the countdown and shows the notice. The
    // initial 0 is skipped, so nothing fires on first composition. Passing the same value again
    // does not rerun this, so each successful send needs a new value.
    LaunchedEffect(codeSentTick) {
        if (codeSentTick > 0) {
            countdown.second()
            onNotify("验证码已发送到您的邮箱")
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = LoginPanelHorizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HbField(
            value = email,
            onValueChange = {
                email = it
                emailErr = null
            },
            label = "邮箱",
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(RegisterFieldGap))
        HbField(
            value = pwd,
            onValueChange = {
                pwd = it
                pwdErr = null
            },
            label = "设置密码",
            placeholder = "至少 6 位",
            error = pwdErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                EyeAffix(showPwd, { showPwd = !showPwd })
            },
        )
        Spacer(Modifier.height(RegisterFieldGap))
        // Input keeps only digits and is cut to six, so pasting "12-34 56 78" stores "123456".
        HbField(
            value = code,
            onValueChange = {
                code = it.filter { c -> c.isDigit() }.take(6)
                codeErr = null
            },
            label = "邮箱验证码",
            placeholder = "6 位数字",
            error = codeErr,
            hint = "验证码 10 分钟内有效",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailing = {
                val t = countdown.first
                val text = when {
                    // The sending state is checked first, so the label reads as sending while a
                    // request is in flight, even if the countdown is still running.
                    sendingCode -> "发送中…"
                    t > 0 -> "${t}s"
                    else -> "获取验证码"
                }
                val active = t == 0 && !sendingCode
                Text(
                    text = text,
                    modifier = Modifier
                        .clickable(
                            enabled = active,
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                        ) {
                            // Only the email is checked before sending. The password is passed as
                            // typed, and a bad email is reported both on the field and through
                            // onNotify.
                            val err = validateEmail(email)
                            emailErr = err
                            if (err == null) onSendCode(email, pwd) else onNotify(err)
                        }
                        .padding(6.dp),
                    style = Hb.type.meta.copy(fontSize = 12.5.sp),
                    color = if (t <= 0 && !sendingCode) Hb.colors.accent else Hb.colors.ink3,
                )
            },
        )
        Spacer(Modifier.height(RegisterFieldGap))
        HbRule()
        Spacer(Modifier.height(RegisterFieldGap))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Toggling the box clears the agreement error whichever way it goes.
            HbCheckbox(
                checked = agree,
                onChange = {
                    agree = it
                    agreeErr = false
                },
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text("我已阅读并同意", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    LinkText("用户协议", onOpenTerms)
                    Text("、", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                    LinkText("隐私政策", onOpenPrivacy)
                    Text(" 与《儿童个人信息保护规则》", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                }
            }
        }
        if (agreeErr) {
            Spacer(Modifier.height(8.dp))
            Text(
                "请先阅读并同意协议",
                style = Hb.type.fieldError,
                color = Hb.colors.accent,
                modifier = Modifier.padding(start = 26.dp),
            )
        }
        ServerError(serverError)
        Spacer(Modifier.height(14.dp))
        // Every check runs before the guard, so all failing fields show their errors in one tap
        // rather than one at a time.
        HbBtn(
            text = "注册并开始阅读",
            loading = loading,
            fullWidth = true,
            enabled = agree,
            onClick = {
                emailErr = validateEmail(email)
                pwdErr = validatePassword(pwd)
                codeErr = if (code.length != 6) "请输入 6 位验证码" else null
                agreeErr = !agree
                if (emailErr == null && pwdErr == null &&
                    codeErr == null && agree
                ) {
                    // Only the code is passed here; in this form, email and password reach the
                    // caller solely through onSendCode.
                    onRegister(code)
                }
            },
        )
    }
}
