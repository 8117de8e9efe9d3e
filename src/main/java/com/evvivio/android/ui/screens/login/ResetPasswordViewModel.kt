/*
 * Handles a password reset by email in two calls: sendResetEmail asks the repository for a code
 * for the given address, and resetPassword validates the new password and submits it with that
 * code. Nothing is stored between the calls, so the caller passes the email again to the second
 * step. Progress, error text and the outcome are exposed as StateFlows, and a successful send
 * fires the one-shot codeSent event.
 */
package com.evvivio.android.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.util.Resource
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ResetPasswordViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Moves to Success or Error only from resetPassword; clearError returns it to Idle.
     */
    private val _resetState = MutableStateFlow<ResetPasswordState>(ResetPasswordState.Idle)
    val resetState: StateFlow<ResetPasswordState> = _resetState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Tracks the code request on its own, separate from isLoading, which covers the reset request.
     */
    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    // 用于通知UI验证码已发送成功
    private val _codeSent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, an event sent while nothing collects is lost; the single buffer slot lets
     * tryEmit succeed without suspending.
     */
    val codeSent: SharedFlow<Unit> = _codeSent.asSharedFlow()

    /**
     * Checks only that the email is non-empty; there is no format check here, unlike registration.
     */
    fun sendResetEmail(email: String) {
        if (email.isEmpty()) {
            _errorMessage.value = "请输入邮箱地址"
            return
        }

        viewModelScope.launch {
            _isSendingCode.value = true
            _errorMessage.value = null

            val result = authRepository.sendVerificationCode(email, "reset")
            // Reset before the branch so the flag clears whatever the result.
            _isSendingCode.value = false
            when (result) {
                is Resource.Success -> {
                    _codeSent.tryEmit(Unit)
                }
                is Resource.Error -> {
                    _errorMessage.value = result.message
                }
                is Resource.Loading -> {
                }
            }
        }
    }

    /**
     * Checks run in order and the first failure wins. For example, new password "secret1" with
     * confirmation "secret2" passes the empty and length checks (7 ≥ 6) and stops at the mismatch.
     */
    fun resetPassword(email: String, newPassword: String, confirmPassword: String, verificationCode: String) {
        if (email.isEmpty()) {
            _errorMessage.value = "请输入邮箱地址"
            return
        }
        if (newPassword.isEmpty()) {
            _errorMessage.value = "请输入新密码"
            return
        }
        if (newPassword.length < 6) {
            _errorMessage.value = "密码长度至少6位"
            return
        }
        if (newPassword != confirmPassword) {
            _errorMessage.value = "两次输入的密码不一致"
            return
        }
        // The code is checked last, so password errors are reported before a missing code.
        if (verificationCode.isEmpty()) {
            _errorMessage.value = "请输入验证码"
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            val result = authRepository.resetPassword(email, newPassword, verificationCode)
            // Cleared before the branch so the loading flag drops on every result.
            _isLoading.value = false
            when (result) {
                is Resource.Success -> {
                    _resetState.value = ResetPasswordState.Success
                }
                is Resource.Error -> {
                    // Written to both flows, so either observer sees the failure.
                    _errorMessage.value = result.message
                    _resetState.value = ResetPasswordState.Error(result.message)
                }
                is Resource.Loading -> {
                    _resetState.value = ResetPasswordState.Loading
                }
            }
        }
    }

    /**
     * Also resets the outcome to Idle, so a handled Success or Error does not trigger again.
     */
    fun clearError() {
        _errorMessage.value = null
        _resetState.value = ResetPasswordState.Idle
    }
}
