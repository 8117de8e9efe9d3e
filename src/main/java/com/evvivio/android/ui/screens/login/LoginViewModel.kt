/*
 * Runs e-mail and guest login through AuthRepository and publishes the outcome as three
 * StateFlows: the login state, a busy flag and an error message. Both public entry points go
 * through one private login call.
 */
package com.evvivio.android.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * E-mail login and guest entry; a successful call has already saved the session.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * The private mutable flows below are exposed read-only, so only this class changes them.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Only the e-mail is trimmed; the password is passed exactly as typed.
     */
    fun loginWithEmail(email: String, password: String) =
        login(LOGIN_TYPE_EMAIL, email.trim(), password)

    /**
     * A guest login sends empty strings for the e-mail and the password.
     */
    fun loginAsGuest() = login(LOGIN_TYPE_GUEST)

    private fun login(loginType: String, email: String = "", password: String = "") {
        // Each call starts its own coroutine and none is cancelled. Two overlapping calls both
        // run, and whichever ends last sets the final state.
        viewModelScope.launch {
            // The busy flag, the error and the state are reset before the repository call, so a
            // new attempt never shows an old error.
            _isLoading.value = true
            _errorMessage.value = null
            _loginState.value = LoginState.Loading
            val result = authRepository.login(loginType, email, password)
            _isLoading.value = false
            when (result) {
                is Resource.Success -> _loginState.value = LoginState.Success(result.data)
                is Resource.Error -> {
                    _errorMessage.value = result.message
                    _loginState.value = LoginState.Error(result.message)
                }
                is Resource.Loading -> Unit
            }
        }
    }

    /**
     * Only the message is cleared; loginState stays Error until the next login call.
     */
    fun clearError() {
        _errorMessage.value = null
    }

    private companion object {
        const val LOGIN_TYPE_EMAIL = "email"
        const val LOGIN_TYPE_GUEST = "guest"
    }
}
