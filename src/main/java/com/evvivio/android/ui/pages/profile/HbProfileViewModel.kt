/*
 * Backs a profile screen: at creation it loads the current user and reading statistics, and on
 * request it reloads the user and profile, logs out or deletes the account. Lasting state goes
 * into LiveData fields that observers read, while one-off events (texts, logout, deactivation) go
 * out on shared flows with no replay. Every repository call sits inside runCatching, so a thrown
 * exception never escapes a coroutine and a failed load simply leaves the earlier value in place.
 */
package com.evvivio.android.ui.pages.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.AppUser
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.LoginResponse
import com.evvivio.android.data.model.ReadingStatistics
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.data.repository.ReadingRepository
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.data.repository.UserRepository
import com.evvivio.android.util.Resource
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class HbProfileViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
    private val readingRepository: ReadingRepository,
    private val rssRepository: RssRepository,
) : ViewModel() {

    private val _auth = MutableLiveData<LoginResponse?>(null)
    val auth: LiveData<LoginResponse?> = _auth

    private val _profile = MutableLiveData<AppUser?>(null)
    val profile: LiveData<AppUser?> = _profile

    private val _stats = MutableLiveData<ReadingStatistics?>(null)
    val stats: LiveData<ReadingStatistics?> = _stats

    /**
     * Favorite articles exposed directly from the repository's LiveData.
     */
    val favorites: LiveData<List<Article>> = rssRepository.getFavoriteArticles()

    /**
     * No replay, so a value emitted while nothing collects is dropped. With collectors attached,
     * up to 8 pending texts are buffered and tryEmit returns false beyond that.
     */
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val message: SharedFlow<String> = _message.asSharedFlow()

    private val _loggedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loggedOut: SharedFlow<Unit> = _loggedOut.asSharedFlow()

    private val _deactivated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val deactivated: SharedFlow<Unit> = _deactivated.asSharedFlow()

    /**
     * The two loads run as separate coroutines, so one failing does not block the other, and
     * either value stays null if its call throws.
     */
    init {
        viewModelScope.launch {
            runCatching { authRepository.getCurrentUser() }
                .onSuccess { _auth.value = it }
        }
        viewModelScope.launch {
            runCatching { readingRepository.getReadingStatistics() }
                .onSuccess { _stats.value = it }
        }
    }

    /**
     * Reloads the current user and profile when logged in; errors are reported via [message].
     */
    fun refreshProfile() {
        viewModelScope.launch {
            // A thrown check counts as logged out, so nothing is reloaded and no message is sent.
            if (!runCatching { authRepository.isLoggedIn() }.getOrDefault(false)) return@launch
            runCatching { authRepository.getCurrentUser() }
                .onSuccess { _auth.value = it }
            // A thrown exception becomes null and skips the when entirely, so only a returned
            // Resource.Error reaches message; any other Resource kind is ignored.
            runCatching { userRepository.getProfile() }
                .getOrNull()?.let { res ->
                    when (res) {
                        is Resource.Success -> _profile.value = res.data
                        is Resource.Error -> _message.tryEmit(res.message)
                        else -> Unit
                    }
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The outcome is discarded, so loggedOut fires even when logout throws.
            runCatching { authRepository.logout() }
            _loggedOut.tryEmit(Unit)
        }
    }

    /**
     * Deletes the account. On success emits [deactivated]; otherwise emits an
     * error text on [message].
     */
    fun deactivate() {
        viewModelScope.launch {
            // A thrown exception gives null, which falls to the else branch and emits the fixed
            // fallback text.
            val res = runCatching { authRepository.deleteAccount() }.getOrNull()
            when (res) {
                is Resource.Success -> _deactivated.tryEmit(Unit)
                is Resource.Error -> _message.tryEmit(res.message)
                else -> _message.tryEmit("注销失败，请稍后重试")
            }
        }
    }
}
