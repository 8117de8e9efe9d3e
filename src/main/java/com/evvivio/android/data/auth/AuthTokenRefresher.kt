/*
 * Keeps the access token current by posting the stored refresh token through a client that lacks
 * the auth interceptor, then writing the returned tokens back to AuthPrefs. All refreshes run
 * under one lock, so callers that waited reuse the token stored by whichever caller went first
 * instead of refreshing again. When no refresh token exists or the server answers 401, the session
 * is wiped and sessionExpired emits.
 */
package com.evvivio.android.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Access token 刷新。
 *
 * 设计要点:
 * - 单飞锁:同一时刻只允许一个线程调用后端 /auth/refresh-token,
 *   并发 caller 会复用第一个 caller 产生的新 token。
 * - 刷新走的是 [plainClient](NoAuth 客户端),避免自己被 Auth 拦截器递归卷进去。
 * - [AuthTokenInterceptor] 在每次带 Authorization 的请求前会用同一个逻辑兜底。
 */
@Singleton
class AuthTokenRefresher @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("NoAuth") private val plainClient: OkHttpClient,
) {
    private val lock = Any()

    /**
     * tryEmit never suspends. An expiration emitted while no collector is subscribed is dropped,
     * and later subscribers see no past events.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    fun accessToken(): String = prefs().getString(AuthPrefs.ACCESS_TOKEN, "").orEmpty()

    /** 当前 access token 是否过期(由本地记录的 tokenExpireTime 比较)。 */
    fun isExpired(): Boolean {
        // An empty token counts as expired, so the interceptor attempts a refresh before sending.
        if (accessToken().isEmpty()) return true
        val expireAt = prefs().getLong(AuthPrefs.TOKEN_EXPIRE_TIME, 0L)
        if (expireAt <= 0L) return false // 没存到时间,交给服务器返回 401 再刷
        return System.currentTimeMillis() >= expireAt
    }

    /**
     * 阻塞式刷新 access token。
     *
     * @param force true 表示由服务器 401 触发的刷新
     * @param rejected 强制模式下服务器拒绝的那个 access token
     * @return 刷新后的新 access token;无法刷新(无 refresh token / 鉴权失败)返回 null
     */
    fun refreshBlocking(force: Boolean = false, rejected: String? = null): String? {
        return synchronized(lock) {
            val cachedAccess = accessToken()
            // On the non-forced path, callers that waited on the lock return the token the first
            // caller already stored.
            if (!force && cachedAccess.isNotEmpty() && !isExpired()) return cachedAccess
            if (force && cachedAccess.isNotEmpty() && cachedAccess != rejected) {
                // 强制模式下本地 token 已被并发 caller 换新(不再是被拒的那个)时直接复用它
                return cachedAccess
            }

            val refresh = prefs().getString(AuthPrefs.REFRESH_TOKEN, "").orEmpty()
            if (refresh.isEmpty()) {
                clearSession()
                return null
            }
            val body = JSONObject()
                .put("refreshToken", refresh)
                .put("deviceType", "android")
                .toString()
            val request = Request.Builder()
                .url(REFRESH_URL)
                .header("Authorization", "Bearer $cachedAccess")
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
            return try {
                plainClient.newCall(request).execute().use { resp ->
                    if (resp.code == 401) {
                        // refreshToken 也失效,彻底登出
                        clearSession()
                        return null
                    }
                    val bodyString = resp.body?.string().orEmpty()
                    // A non-JSON body, a body code other than 200, missing data, or a blank
                    // accessToken all return null without clearing the session.
                    val json = runCatching { JSONObject(bodyString) }.getOrNull() ?: return null
                    if (json.optInt("code") != 200) {
                        Log.w(TAG, "刷新令牌被拒：${json.optString("message")}")
                        return null
                    }
                    val data = json.optJSONObject("data") ?: return null
                    val newAccess = data.optString("accessToken")
                    if (newAccess.isBlank()) return null
                    // A missing refreshToken keeps the current one.
                    val newRefresh = data.optString("refreshToken").ifBlank { refresh }
                    val expiresIn = data.optLong("expiresIn", 0L)
                    // Example: expiresIn 3600 stored at time T gives a deadline of T + 3,600,000
                    // ms. An expiresIn of 0 gives deadline T, which isExpired treats as already
                    // expired on the next check.
                    prefs().edit()
                        .putString(AuthPrefs.ACCESS_TOKEN, newAccess)
                        .putString(AuthPrefs.REFRESH_TOKEN, newRefresh)
                        .putLong(AuthPrefs.EXPIRES_IN, expiresIn)
                        .putLong(
                            AuthPrefs.TOKEN_EXPIRE_TIME,
                            System.currentTimeMillis() + expiresIn * 1000L
                        )
                        .apply()
                    newAccess
                }
            } catch (e: Exception) {
                // Network and I/O failures are logged and return null, leaving the stored session
                // unchanged.
                Log.w(TAG, "刷新令牌失败（网络）", e)
                null
            }
        }
    }

    /**
     * Clears every key in AuthPrefs, profile fields included, not just the tokens.
     */
    private fun clearSession() {
        prefs().edit().clear().apply()
        _sessionExpired.tryEmit(Unit)
    }

    private fun prefs() = AuthPrefs.of(context)

    private companion object {
        private const val TAG = "AuthTokenRefresher"
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaTypeOrNull()

        private const val REFRESH_URL = "https://reader.example/api/v1/auth/refresh-token"
    }
}
