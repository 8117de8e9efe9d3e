/*
 * Holds the account and security screen state: it loads the current user, sends a bind-purpose
 * verification code, binds an email, and deactivates the account. Each action validates its input
 * on the calling thread and then runs the repository call in viewModelScope. Results reach the
 * View through one-shot SharedFlows, while StateFlow flags report work in progress. The user
 * loaded by refresh supplies the userId that bindEmail needs.
 */
package com.evvivio.android.ui.pages.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.LoginResponse
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 账号与安全 ViewModel：拉取当前用户状态，提供“绑定邮箱”（发验证码 + 提交）与注销账号。
 */
@HiltViewModel
class HbAccountSecurityViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /** 当前用户；未登录/拉取失败为 null。 */
    private val _user = MutableLiveData<LoginResponse?>(null)
    val user: LiveData<LoginResponse?> = _user

    /** 正在发送绑定验证码（防连点）。 */
    private val _sendingCode = MutableStateFlow(false)
    val sendingCode: StateFlow<Boolean> = _sendingCode.asStateFlow()

    /** 正在提交（防重复提交）。 */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** 验证码已发出事件。 */
    private val _codeSent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val codeSent: SharedFlow<Unit> = _codeSent.asSharedFlow()

    /** 一次性操作提示（发码失败/绑定成功/失败原因），供 View 弹 Toast。 */
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val message: SharedFlow<String> = _message.asSharedFlow()

    /** 绑定成功事件。 */
    private val _bound = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val bound: SharedFlow<Unit> = _bound.asSharedFlow()

    /** 注销成功事件。 */
    private val _deactivated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val deactivated: SharedFlow<Unit> = _deactivated.asSharedFlow()

    init {
        // Loads the user when the ViewModel is built, so bindEmail usually has a userId by the
        // time the user types a code.
        refresh()
    }

    /** 刷新当前用户。 */
    fun refresh() {
        // runCatching turns any thrown exception into null, so a failed fetch clears the user the
        // same way as being logged out.
        viewModelScope.launch { _user.value = runCatching { authRepository.getCurrentUser() }.getOrNull() }
    }

    /** 发送“绑定邮箱”专用验证码（用途 bind）。 */
    fun sendBindCode(email: String) {
        val target = email.trim()
        if (target.isEmpty()) {
            _message.tryEmit("请先填写要绑定的邮箱")
            return
        }
        // A second tap is ignored while a send is in flight instead of queuing another request.
        if (_sendingCode.value) return
        viewModelScope.launch {
            _sendingCode.value = true
            val result = authRepository.sendVerificationCode(target, "bind")
            // The flag is cleared before the result is dispatched, so the View can re-enable its
            // button as soon as the event arrives.
            _sendingCode.value = false
            when (result) {
                is Resource.Success -> _codeSent.tryEmit(Unit)
                is Resource.Error -> _message.tryEmit(result.message)
                is Resource.Loading -> {}
            }
        }
    }

    /** 绑定邮箱：邮箱 + 6 位验证码 + 已登录 userId。 */
    fun bindEmail(email: String, code: String) {
        val target = email.trim()
        // This falls back to 0 when the user has not loaded yet. The check below rejects it, so a
        // bind attempted before refresh finishes shows the re-login message.
        val userId = _user.value?.userId ?: 0L
        if (target.isEmpty()) {
            _message.tryEmit("请填写要绑定的邮箱")
            return
        }
        // Only the character count is checked. "12ab56" passes here, and the repository decides
        // whether it is valid.
        if (code.length != 6) {
            _message.tryEmit("请输入 6 位验证码")
            return
        }
        if (userId <= 0L) {
            _message.tryEmit("登录状态已失效，请重新登录")
            return
        }
        // busy is shared with deactivate, so a bind in progress blocks deactivation and the
        // reverse.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            val result = authRepository.bindEmail(userId, target, code)
            _busy.value = false
            when (result) {
                is Resource.Success -> {
                    // 绑定成功后刷新用户。
                    refresh()
                    // refresh only launches a coroutine, so bound fires before user holds the
                    // updated account.
                    _bound.tryEmit(Unit)
                    _message.tryEmit("邮箱已绑定")
                }
                is Resource.Error -> _message.tryEmit(result.message)
                is Resource.Loading -> {}
            }
        }
    }

    /** 注销账号。成功后发 deactivated；失败或异常时提示原因。 */
    fun deactivate() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            // If the call throws, result is null and the else branch shows the generic failure
            // text.
            val result = runCatching { authRepository.deleteAccount() }.getOrNull()
            _busy.value = false
            when (result) {
                is Resource.Success -> _deactivated.tryEmit(Unit)
                is Resource.Error -> _message.tryEmit(result.message)
                else -> _message.tryEmit("注销失败，请稍后重试")
            }
        }
    }
}
