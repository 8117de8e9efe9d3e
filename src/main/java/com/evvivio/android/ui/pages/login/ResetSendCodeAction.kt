package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableState

/** 找回密码页：邮箱格式校验；本步仅校验邮箱。 */
private class ResetSendCodeAction(
    private val onSendCode: (String) -> Unit,
    private val email: MutableState<String>,
    private val emailErr: MutableState<String?>,
) : () -> Unit {
    /**
     * This action sets emailErr but never resets it to null.
     */
    override fun invoke() {
        validateEmail(email.value)?.let {
            emailErr.value = it
            return
        }
        // The trimmed address is sent, not the raw field.
        onSendCode(email.value.trim())
    }
}
