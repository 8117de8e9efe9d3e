package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbField

// Field errors update live only after the first login attempt has set `touched`.
@Composable
private fun HbLoginForm(
    loading: Boolean,
    serverError: String?,
    onLogin: (String, String) -> Unit,
    onGuest: () -> Unit,
    onForgot: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    // Errors stay null until the first login attempt, so typing before then never shows one.
    var emailErr by remember { mutableStateOf<String?>(null) }
    var pwdErr by remember { mutableStateOf<String?>(null) }
    var touched by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // Once touched, each change replaces emailErr with the result for the new text, so the
        // error clears as soon as the input becomes valid.
        HbField(
            label = "邮箱",
            value = email,
            onValueChange = { email = it; if (touched) emailErr = validateEmail(it) },
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(24.dp))
        // showPwd only switches the visual transformation; pwd holds plain text either way.
        HbField(
            label = "密码",
            value = pwd,
            onValueChange = { pwd = it; if (touched) pwdErr = validatePassword(it) },
            placeholder = "请输入密码",
            error = pwdErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                EyeAffix(visible = showPwd, onToggle = { showPwd = !showPwd })
            },
        )
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            HbBtn(text = "忘记密码", onClick = onForgot, variant = HbBtnVariant.Quiet)
        }

        ServerError(serverError)

        Spacer(Modifier.height(12.dp))

        // Sets touched first so that later keystrokes revalidate live. Both fields are checked on
        // every attempt so both errors show together, and onLogin runs only when both are null.
        // Validation sees the untrimmed email, but only the trimmed email is sent; the password is
        // passed exactly as typed.
        val handleLogin = {
            touched = true
            emailErr = validateEmail(email)
            pwdErr = validatePassword(pwd)
            if (emailErr == null && pwdErr == null) onLogin(email.trim(), pwd)
        }

        HbBtn(text = "登录", onClick = handleLogin, fullWidth = true, loading = loading)

        Spacer(Modifier.height(12.dp))
        HbBtn(text = "以游客身份浏览", onClick = onGuest, variant = HbBtnVariant.Line, fullWidth = true)

        Spacer(Modifier.height(16.dp))
        TermsNote(onOpenTerms, onOpenPrivacy)
    }
}
