/*
 * Keeps the app's signed-in session and wraps the auth endpoints. Each remote call runs on the IO
 * dispatcher and treats only response code 200 as success, returning Resource.Success or
 * Resource.Error, with thrown exceptions passed to networkErrorText. Login, registration and token
 * refresh write the returned LoginResponse into shared preferences through saveUserSession, while
 * logout and account deletion wipe them with clearUserSession. Token-bearing calls read the stored
 * access token and send it as a Bearer header. isLoggedIn and getCurrentUser rebuild state from
 * the same preference keys, so the key strings written in saveUserSession and read by the private
 * getters must stay in step.
 */
package com.evvivio.android.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.android.data.model.BindEmailRequest
import com.evvivio.android.data.model.LoginRequest
import com.evvivio.android.data.model.LoginResponse
import com.evvivio.android.data.model.RefreshTokenRequest
import com.evvivio.android.data.model.RegisterRequest
import com.evvivio.android.data.model.ResetPasswordRequest
import com.evvivio.android.data.model.SendVerificationCodeRequest
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.remote.AuthApiService
import com.evvivio.android.util.Resource

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scoped as a singleton, so every injected caller shares this one instance and its preferences
 * handle.
 */
@Singleton
class AuthRepositoryImpl @Inject constructor(
    private val authApiService: AuthApiService,
    @Named("NoAuth") private val noAuthApiService: AuthApiService,
    private val context: Context
) : AuthRepository {
    
    /**
     * Single store for every session key read and written below; clearUserSession empties the
     * whole store, so any other value kept in it is also lost on logout or account deletion.
     */
    private val sharedPreferences: SharedPreferences = AuthPrefs.of(context)
    
    override suspend fun login(loginType: String, email: String, password: String, inviteCode: String): Resource<LoginResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Device type is fixed to "android", and the device id and app version are looked
                // up anew on each login call.
                val loginRequest = LoginRequest(
                    loginType = loginType,
                    deviceId = getDeviceId(),
                    deviceType = "android",
                    appVersion = getAppVersion(),
                    email = email,
                    password = password,
                    inviteCode = inviteCode
                )
                
                val response = authApiService.login(loginRequest)
                
                // Any non-200 code returns the server message, or a fixed fallback text when the
                // message is null.
                if (response.code == 200) {
                    // The session is saved before Success is returned, and apply updates the
                    // in-memory preferences at once, so a caller reacting to success already sees
                    // isLoggedIn as true when expiresIn is positive.
                    saveUserSession(response.data)
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message ?: "登录失败")
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun logout(): Resource<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = getAccessToken()
                // With no stored token there is nothing to send to the server, so only local state
                // is cleared and the call still succeeds.
                if (accessToken.isNotEmpty()) {
                    val response = authApiService.logout("Bearer $accessToken")
                    if (response.code == 200) {
                        clearUserSession()
                        Resource.Success(Unit)
                    } else {
                        Resource.Error(response.message ?: "登出失败")
                    }
                } else {
                    clearUserSession()
                    Resource.Success(Unit)
                }
            } catch (e: Exception) {
                // 即使网络请求失败，也清除本地会话
                clearUserSession()
                Resource.Success(Unit)
            }
        }
    }
    
    override suspend fun refreshToken(): Resource<LoginResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = getAccessToken()
                val refreshToken = getRefreshToken()
                
                // Both tokens are required: the access token goes in the Bearer header and the
                // refresh token in the request body.
                if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                    return@withContext Resource.Error("没有有效的令牌")
                }
                
                val refreshRequest = RefreshTokenRequest(
                    refreshToken = refreshToken,
                    deviceType = "android"
                )
                
                val response = authApiService.refreshToken("Bearer $accessToken", refreshRequest)
                
                if (response.code == 200) {
                    // Saving again replaces both tokens and recomputes token_expire_time from the
                    // new expiresIn.
                    saveUserSession(response.data)
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message ?: "刷新令牌失败")
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun registerEmail(
        email: String,
        password: String,
        code: String,
        inviteCode: String
    ): Resource<LoginResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Unlike login, no device id, device type or app version is sent with
                // registration.
                val registerRequest = RegisterRequest(
                    email = email,
                    password = password,
                    code = code,
                    inviteCode = inviteCode
                )
                
                val response = authApiService.registerEmail(registerRequest)
                
                if (response.code == 200) {
                    // A successful registration is stored like a login, so the new account is
                    // signed in right away.
                    saveUserSession(response.data)
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message ?: "注册失败")
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun resetPassword(email: String, password: String, code: String): Resource<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Resetting the password leaves the stored session untouched.
                val resetPasswordRequest = ResetPasswordRequest(email, password, code)
                val response = authApiService.resetPassword(resetPasswordRequest)
                if (response.code == 200) Resource.Success(Unit) else Resource.Error(response.message ?: "重置密码失败")
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun sendVerificationCode(email: String, type: String): Resource<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val sendVerificationCodeRequest = SendVerificationCodeRequest(email, type)
                // Goes through the separately injected NoAuth service and reads no stored token,
                // so it works before anyone is signed in.
                val response = noAuthApiService.sendVerificationCode(sendVerificationCodeRequest)
                if (response.code == 200) Resource.Success(Unit) else Resource.Error(response.message ?: "发送验证码失败")
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun bindEmail(userId: Long, email: String, code: String): Resource<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = getAccessToken()
                if (accessToken.isEmpty()) {
                    return@withContext Resource.Error("没有有效的访问令牌")
                }
                
                // The user id comes from the caller, not from the cached user_id.
                val bindEmailRequest = BindEmailRequest(userId, email, code)
                val response = authApiService.bindEmail("Bearer $accessToken", bindEmailRequest)
                if (response.code == 200) {
                    // Only the email key is updated, so getCurrentUser reflects the new binding
                    // without a token refresh.
                    sharedPreferences.edit().putString("email", email).apply()
                    Resource.Success(Unit)
                } else {
                    Resource.Error(response.message ?: "绑定邮箱失败")
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun deleteAccount(): Resource<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = getAccessToken()
                if (accessToken.isEmpty()) return@withContext Resource.Error("没有有效的访问令牌")
                
                val response = authApiService.deleteAccount("Bearer $accessToken")
                
                if (response.code == 200) {
                    // The session is cleared only on success; a non-200 reply or an exception
                    // leaves the user signed in locally.
                    clearUserSession()
                    Resource.Success(Unit)
                } else {
                    Resource.Error(response.message ?: "删除账户失败")
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
    
    override suspend fun isLoggedIn(): Boolean {
        return withContext(Dispatchers.IO) {
            val accessToken = getAccessToken()
            val tokenExpireTime = getTokenExpireTime()
            // Example: a session saved at 1,000,000 ms with expiresIn 3600 stores 4,600,000, so
            // this turns false after that moment even though the token is still stored; a missing
            // key reads as 0 and gives false.
            accessToken.isNotEmpty() && tokenExpireTime > System.currentTimeMillis()
        }
    }
    
    override suspend fun getCurrentUser(): LoginResponse? {
        return withContext(Dispatchers.IO) {
            // Reuses isLoggedIn, so an expired token yields null even if profile fields are still
            // cached.
            if (isLoggedIn()) {
                // Every field is read back from the cache with empty-string, 0 or false defaults
                // for missing keys.
                LoginResponse(
                    userId = getUserId(),
                    uuid = getUserUuid(),
                    username = getUsername(),
                    avatarUrl = getAvatarUrl(),
                    signature = getSignature(),
                    backgroundUrl = getBackgroundUrl(),
                    role = getRole(),
                    isNewUser = false, // 新用户标记不缓存
                    accessToken = getAccessToken(),
                    refreshToken = getRefreshToken(),
                    expiresIn = getExpiresIn(),
                    isMember = getIsMember(),
                    memberExpireTime = getMemberExpireTime(),
                    aiExpiryTime = getAiExpiryTime(),
                    email = getEmail()
                )
            } else {
                null
            }
        }
    }
    
    override suspend fun saveUserSession(loginResponse: LoginResponse) {
        withContext(Dispatchers.IO) {
            // All values go into one editor and are committed by the single apply at the end, so
            // readers see the new set together.
            sharedPreferences.edit().apply {
                // 保存令牌信息
                putString("access_token", loginResponse.accessToken)
                putString("refresh_token", loginResponse.refreshToken)
                
                // 保存用户信息
                putLong("user_id", loginResponse.userId)
                putString("user_uuid", loginResponse.uuid)
                putString("username", loginResponse.username)
                putString("avatar_url", loginResponse.avatarUrl)
                putString("signature", loginResponse.signature)
                putString("background_url", loginResponse.backgroundUrl)
                putString("email", loginResponse.email)
                putString("role", loginResponse.role)
                
                // 保存会员信息
                putBoolean("is_member", loginResponse.isMember)
                putLong("member_expire_time", loginResponse.memberExpireTime)
                putString("ai_expiry_time", loginResponse.aiExpiryTime)
                
                // 保存令牌过期时间
                putLong("expires_in", loginResponse.expiresIn)
                // expiresIn is taken as seconds and turned into an absolute millisecond deadline,
                // e.g. 7200 becomes now + 7,200,000; the raw value is also kept under expires_in
                // for getCurrentUser.
                putLong("token_expire_time", System.currentTimeMillis() + loginResponse.expiresIn * 1000)
                
                apply()
            }
        }
    }
    
    override suspend fun clearUserSession() {
        withContext(Dispatchers.IO) {
            // Removes every key in the store, tokens and profile alike.
            sharedPreferences.edit().clear().apply()
        }
    }

    override suspend fun updateCachedProfile(
        username: String,
        signature: String,
        avatarUrl: String,
        backgroundUrl: String
    ) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().apply {
                // Blank username, avatar or background values are skipped so the cached ones
                // survive.
                if (username.isNotBlank()) {
                    putString("username", username)
                }
                // Signature is written unconditionally, so an empty string clears the cached
                // signature.
                putString("signature", signature)
                if (avatarUrl.isNotBlank()) {
                    putString("avatar_url", avatarUrl)
                }
                if (backgroundUrl.isNotBlank()) {
                    putString("background_url", backgroundUrl)
                }
                apply()
            }
        }
    }

    override suspend fun updateMembership(
        isMember: Boolean,
        memberExpireTime: Long,
        aiExpiryTime: String
    ) {
        withContext(Dispatchers.IO) {
            sharedPreferences.edit().apply {
                // All three membership fields are overwritten as given, with no blank check,
                // unlike updateCachedProfile.
                putBoolean("is_member", isMember)
                putLong("member_expire_time", memberExpireTime)
                putString("ai_expiry_time", aiExpiryTime)
                apply()
            }
        }
    }

    override suspend fun getCurrentAiConfig(): AiConfig = AiConfig(
        // Without a key of the user's own (ai_config_prefs), AI calls go through the backend proxy.
        useBackendProxy = HbSettings.aiKey(context).isBlank(),
        apiEndpoint = HbSettings.aiEndpoint(context)
    )
    
    /**
     * The String getters fold a null result to an empty string, which callers treat as "not
     * stored".
     */
    private fun getAccessToken(): String = sharedPreferences.getString("access_token", "") ?: ""
    private fun getRefreshToken(): String = sharedPreferences.getString("refresh_token", "") ?: ""
    private fun getUserId(): Long = sharedPreferences.getLong("user_id", 0)
    private fun getUserUuid(): String = sharedPreferences.getString("user_uuid", "") ?: ""
    private fun getUsername(): String = sharedPreferences.getString("username", "") ?: ""
    private fun getAvatarUrl(): String = sharedPreferences.getString("avatar_url", "") ?: ""
    private fun getSignature(): String = sharedPreferences.getString("signature", "") ?: ""
    private fun getBackgroundUrl(): String = sharedPreferences.getString("background_url", "") ?: ""
    private fun getEmail(): String = sharedPreferences.getString("email", "") ?: ""
    private fun getRole(): String = sharedPreferences.getString("role", "") ?: ""
    private fun getIsMember(): Boolean = sharedPreferences.getBoolean("is_member", false)
    private fun getMemberExpireTime(): Long = sharedPreferences.getLong("member_expire_time", 0)
    private fun getAiExpiryTime(): String = sharedPreferences.getString("ai_expiry_time", "") ?: ""
    private fun getExpiresIn(): Long = sharedPreferences.getLong("expires_in", 0)
    /**
     * Absolute millisecond deadline written by saveUserSession; 0 when no session has been saved.
     */
    private fun getTokenExpireTime(): Long = sharedPreferences.getLong("token_expire_time", 0)
    
    /**
     * Read from the system secure settings each time a login request is built.
     */
    private fun getDeviceId(): String {
        // 获取设备ID
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }
    
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0.0" when versionName is null or the package lookup throws.
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
