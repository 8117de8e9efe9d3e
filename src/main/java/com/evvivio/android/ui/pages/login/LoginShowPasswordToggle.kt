package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableState

/** 登录表单：切换密码可见性。 */
private class LoginShowPasswordToggle(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call inverts the current value, so two calls restore the original.
     */
    override fun invoke() {
        showPwd.value = !showPwd.value
    }
}
