/*
 * Implements the user profile operations against the remote API: reading the profile, saving edits
 * and uploading an avatar image. Each call runs on the IO dispatcher and reads the access token
 * from AuthPrefs. If that token is empty, the call fails early with a not-logged-in error;
 * otherwise the token is sent as a Bearer header. Responses whose code is not 200 become errors
 * carrying the server message or a fallback text, and thrown exceptions are converted through
 * networkErrorText.
 */
package com.evvivio.android.data.repository

import android.content.Context
import android.net.Uri
import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.android.data.model.AppUser
import com.evvivio.android.data.model.UserUpdateRequest
import com.evvivio.android.data.remote.ImageApiService
import com.evvivio.android.data.remote.UserApiService
import com.evvivio.android.util.Resource
import com.evvivio.android.util.prepareAvatarBytes
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class UserRepositoryImpl @Inject constructor(
    private val userApiService: UserApiService,
    private val imageApiService: ImageApiService,
    private val authRepository: AuthRepository,
    @ApplicationContext private val context: Context
) : UserRepository {
    private val authPrefs = AuthPrefs.of(context)

    override suspend fun getProfile(): Resource<AppUser> = withContext(Dispatchers.IO) {
        // orEmpty treats a missing token and an empty token alike, so no request is made without a
        // token.
        val token = authPrefs.getString("access_token", "").orEmpty()
        if (token.isEmpty()) {
            return@withContext Resource.Error("用户未登录")
        }

        try {
            val response = userApiService.getProfile("Bearer $token")
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message.ifBlank { "获取用户信息失败" })
            }
        } catch (e: Exception) {
            // Any exception thrown by the call, including network failures, is returned as an
            // error result instead of propagating.
            Resource.Error(networkErrorText(e))
        }
    }

    override suspend fun updateProfile(
        username: String,
        signature: String,
        avatarUrl: String,
        backgroundUrl: String
    ): Resource<AppUser> = withContext(Dispatchers.IO) {
        val token = authPrefs.getString("access_token", "").orEmpty()
        if (token.isEmpty()) {
            return@withContext Resource.Error("用户未登录")
        }

        val request = UserUpdateRequest(
            username = username.trim(),
            signature = signature.trim(),
            avatarUrl = avatarUrl.ifBlank { null },
            backgroundUrl = backgroundUrl.ifBlank { null }
        )

        try {
            val response = userApiService.updateProfile("Bearer $token", request)
            if (response.code != 200) {
                return@withContext Resource.Error(response.message.ifBlank { "保存失败" })
            }
            // The cached profile is refreshed only after a 200 response. It uses the user the
            // server returned rather than the request, and stores null fields as empty strings.
            authRepository.updateCachedProfile(
                username = response.data.username,
                signature = response.data.signature ?: "",
                avatarUrl = response.data.avatarUrl ?: "",
                backgroundUrl = response.data.backgroundUrl ?: ""
            )
            Resource.Success(response.data)
        } catch (e: Exception) {
            Resource.Error(networkErrorText(e))
        }
    }

    override suspend fun uploadAvatar(uri: Uri): Resource<String> = withContext(Dispatchers.IO) {
        val token = authPrefs.getString("access_token", "").orEmpty()
        if (token.isEmpty()) {
            return@withContext Resource.Error("用户未登录")
        }

        try {
            // The selected image is turned into bytes by prepareAvatarBytes and sent as a JPEG
            // part named file.
            val bytes = prepareAvatarBytes(context, uri)
            val body: RequestBody = bytes.toRequestBody("image/jpeg".toMediaType())
            val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
            val response = imageApiService.upload("Bearer $token", part)
            if (response.code != 200) {
                return@withContext Resource.Error(response.message.ifBlank { "头像上传失败" })
            }
            // A 200 response can still lack a usable address; pickImageUrl decides, and a null
            // result becomes an error.
            val url = pickImageUrl(response.data)
            if (url != null) {
                Resource.Success(url)
            } else {
                Resource.Error("图片传上去了，但服务端没返回地址")
            }
        } catch (e: Exception) {
            Resource.Error(networkErrorText(e))
        }
    }
}
