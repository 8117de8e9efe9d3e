/*
 * Drives a two-step email registration: the first call validates the email and password, stores
 * them, and asks the repository for a code. The second call registers with that stored pair plus
 * the code the user typed. Results reach the UI through StateFlows for two loading flags, the
 * error text and the overall outcome, and through a one-shot codeSent event. The two steps share
 * only the pending email and password fields, so the code step must follow a successful first step
 * to carry real credentials.
 */
package com.evvivio.android.ui.screens.login

import android.util.Patterns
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
class RegisterViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Outcome of the registration step: it moves from Idle to Loading, Success or Error, and
     * clearError puts it back to Idle.
     */
    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()

    /**
     * Kept separate from isSendingCode so the UI can show progress for the registration request
     * and the code request on their own.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 用于通知UI验证码已发送成功
    private val _codeSent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, an emission made while nothing collects is not delivered later; the single
     * buffer slot lets tryEmit succeed without suspending.
     */
    val codeSent: SharedFlow<Unit> = _codeSent.asSharedFlow()

    // 保存临时注册信息
    private var _pendingEmail: String = ""
    /**
     * Written only after every check passes. Until then both hold empty strings, which
     * registerWithVerificationCode would send as they are.
     */
    private var _pendingPassword: String = ""

    /**
     * The first failing check sets its message and returns before any network call. For example, a
     * well-formed email with password "abc12" passes three checks and stops at the length check,
     * because 5 < 6.
     */
    fun sendVerificationCodeAndShowDialog(email: String, password: String) {
        if (email.isEmpty()) {
            _errorMessage.value = "请输入邮箱地址"
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _errorMessage.value = "请输入有效的邮箱地址"
            return
        }
        if (password.isEmpty()) {
            _errorMessage.value = "请输入密码"
            return
        }
        // The length is counted in UTF-16 chars, not code points.
        if (password.length < 6) {
            _errorMessage.value = "密码长度至少6位"
            return
        }

        // 暂存邮箱和密码
        _pendingEmail = email
        _pendingPassword = password

        // 发送验证码
        viewModelScope.launch {
            _isSendingCode.value = true
            // Clears any earlier message so a stale error is not shown while the request runs.
            _errorMessage.value = null

            val result = authRepository.sendVerificationCode(email, "register")
            // The flag is dropped before branching, so it resets on success and on error alike.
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
     * Only checks that the code is non-empty; the credentials come from the previous step.
     */
    fun registerWithVerificationCode(verificationCode: String) {
        if (verificationCode.isEmpty()) {
            _errorMessage.value = "请输入验证码"
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            // Uses the stored pair rather than parameters, so edits made to the form after the
            // code was sent are not included.
            val result = authRepository.registerEmail(_pendingEmail, _pendingPassword, verificationCode, "")
            _isLoading.value = false
            when (result) {
                is Resource.Success -> {
                    _registerState.value = RegisterState.Success(result.data)
                }
                is Resource.Error -> {
                    // The message goes to both flows, so observers of either one see the failure.
                    _errorMessage.value = result.message
                    _registerState.value = RegisterState.Error(result.message)
                }
                is Resource.Loading -> {
                    _registerState.value = RegisterState.Loading
                }
            }
        }
    }

    /**
     * Resets the outcome as well as the text, so a screen reacting to Success or Error will not
     * fire again on the same value.
     */
    fun clearError() {
        _errorMessage.value = null
        _registerState.value = RegisterState.Idle
    }
}
