package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableState

/** 注册表单：切换密码可见性。 */
private class RegisterShowPasswordToggle(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads then writes the passed state, so visibility flips once per call.
     */
    override fun invoke() {
        showPwd.value = !showPwd.value
    }
}
