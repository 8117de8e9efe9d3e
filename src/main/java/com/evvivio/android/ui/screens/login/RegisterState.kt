package com.evvivio.android.ui.screens.login

import com.evvivio.android.data.model.LoginResponse

/**
 * Only registerWithVerificationCode changes this state; sending the code never does.
 */
sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    data class Success(val response: LoginResponse) : RegisterState()
    data class Error(val message: String) : RegisterState()
}
