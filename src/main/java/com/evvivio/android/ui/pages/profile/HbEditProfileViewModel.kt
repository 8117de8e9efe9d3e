/*
 * Holds the state of a profile-editing screen: it loads the profile on creation, then saves text
 * fields or uploads a new avatar through UserRepository. Lasting state (profile, loading, saving,
 * uploading) is kept in LiveData, while one-off events go out as SharedFlows: message carries text
 * to show and saved signals a successful save. Both save and avatar upload fill the fields they do
 * not change from the loaded profile, so load should finish first.
 */
package com.evvivio.android.ui.pages.profile

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.AppUser
import com.evvivio.android.data.repository.UserRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HbEditProfileViewModel @Inject constructor(
    private val userRepository: UserRepository
) : ViewModel() {

    /**
     * Stays null until a load or update succeeds, and changeAvatar refuses to run while it is
     * null.
     */
    private val _profile = MutableLiveData<AppUser?>(null)
    val profile: LiveData<AppUser?> = _profile

    /**
     * Starts true because init calls load right away.
     */
    private val _loading = MutableLiveData(true)
    val loading: LiveData<Boolean> = _loading

    private val _saving = MutableLiveData(false)
    val saving: LiveData<Boolean> = _saving

    private val _uploading = MutableLiveData(false)
    val uploading: LiveData<Boolean> = _uploading

    // Buffered so that tryEmit can deliver messages without suspending.
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val message: SharedFlow<String> = _message.asSharedFlow()

    /**
     * With no active collector, tryEmit drops the value instead of keeping it, because this flow
     * has no replay.
     */
    private val _saved = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val saved: SharedFlow<Unit> = _saved.asSharedFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // A thrown exception becomes null here and falls through to the fallback message
            // below, as does any Resource that is neither Success nor Error.
            val resource = runCatching { userRepository.getProfile() }.getOrNull()
            when (resource) {
                is Resource.Success -> {
                    _profile.value = resource.data
                }

                is Resource.Error -> {
                    _message.tryEmit(resource.message)
                }

                else -> {
                    _message.tryEmit("资料加载失败，请稍后重试")
                }
            }
            _loading.value = false
        }
    }

    fun save(username: String, signature: String) {
        // Ignores repeat taps while a save is already in flight.
        if (_saving.value == true) return

        viewModelScope.launch {
            _saving.value = true
            // The image URLs are taken from the loaded profile so the update resends them
            // unchanged; with no profile they become empty strings.
            val current = _profile.value

            val resource = runCatching {
                userRepository.updateProfile(
                    username = username,
                    signature = signature,
                    avatarUrl = current?.avatarUrl ?: "",
                    backgroundUrl = current?.backgroundUrl ?: ""
                )
            }.getOrNull()

            // Cleared before the result is published, so the saving flag is already false when
            // saved or message fires.
            _saving.value = false

            when (resource) {
                is Resource.Success -> {
                    _profile.value = resource.data
                    _saved.tryEmit(Unit)
                }
                is Resource.Error -> {
                    _message.tryEmit(resource.message)
                }
                else -> {
                    _message.tryEmit("保存失败，请稍后重试")
                }
            }
        }
    }

    fun changeAvatar(uri: Uri) {
        if (_uploading.value == true) return

        viewModelScope.launch {
            _uploading.value = true
            try {
                val current = _profile.value
                if (current == null) {
                    _message.tryEmit("资料还没加载完，请稍后再试")
                    return@launch
                }

                // Unlike load and save, this call is not wrapped in runCatching; the finally block
                // still resets uploading if it throws.
                val uploadRes = userRepository.uploadAvatar(uri)
                // A result that is neither Success nor Error ends the upload without any message.
                if (uploadRes !is Resource.Success) {
                    if (uploadRes is Resource.Error) {
                        _message.tryEmit(uploadRes.message)
                    }
                    return@launch
                }

                // The uploaded URL becomes the new avatarUrl, and the other fields are resent from
                // the loaded profile.
                val updateRes = userRepository.updateProfile(
                    username = current.username,
                    signature = current.signature.orEmpty(),
                    avatarUrl = uploadRes.data,
                    backgroundUrl = current.backgroundUrl.orEmpty()
                )

                when (updateRes) {
                    is Resource.Success -> {
                        _profile.value = updateRes.data
                        _message.tryEmit("头像已更新")
                    }
                    is Resource.Error -> _message.tryEmit(updateRes.message)
                    else -> Unit
                }
            } finally {
                _uploading.value = false
            }
        }
    }
}
