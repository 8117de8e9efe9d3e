package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableState

/** 注册页：邮箱格式[validateEmail] → 密码非空 → 调用 onSendCode。 */
private class RegisterSendCodeAction(
    private val onNotify: (String) -> Unit,
    private val onSendCode: (String, String) -> Unit,
    private val email: MutableState<String>,
    private val emailErr: MutableState<String?>,
    private val pwd: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // An email error stops the action here, before the password is checked.
        validateEmail(email.value)?.let {
            emailErr.value = it
            return
        }
        if (pwd.value.isEmpty()) {
            onNotify("请先填写密码，再获取验证码")
            return
        }
        // With an empty password, emailErr keeps its previous value. Email is trimmed; the
        // password is sent as typed.
        emailErr.value = null
        onSendCode(email.value.trim(), pwd.value)
    }
}
