package com.evvivio.android.ui.screens.login

import com.evvivio.android.data.model.LoginResponse

/**
 * Only a login call changes this state; Success carries the saved session.
 */
sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val response: LoginResponse) : LoginState()
    data class Error(val message: String) : LoginState()
}
