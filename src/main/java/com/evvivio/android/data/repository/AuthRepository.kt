/*
 * Declares the authentication contract: login, email registration and binding, verification codes,
 * password reset, token refresh, logout and account deletion, plus local caching of the session,
 * profile fields and membership state. Server-facing calls return a Resource wrapper, while local
 * cache updates return nothing. AiConfig decides where AI requests go. When useBackendProxy is
 * true, getActualApiEndpoint returns the fixed proxy constant and ignores apiEndpoint. Otherwise
 * it returns the user's endpoint, or null when that endpoint is blank, so callers must handle
 * having no target.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.LoginResponse
import com.evvivio.android.util.Resource

/**
 * 认证仓储接口
 */
interface AuthRepository {

    /**
     * 获取当前登录用户信息
     */
    suspend fun getCurrentUser(): LoginResponse?

    /**
     * 检查是否已登录
     */
    suspend fun isLoggedIn(): Boolean

    /**
     * 保存用户登录信息
     */
    suspend fun saveUserSession(loginResponse: LoginResponse)

    /**
     * 清除用户登录信息
     */
    suspend fun clearUserSession()

    /**
     * 刷新 Token
     */
    suspend fun refreshToken(): Resource<LoginResponse>

    /**
     * 注销登录
     */
    suspend fun logout(): Resource<Unit>

    /**
     * 注销账号
     */
    suspend fun deleteAccount(): Resource<Unit>

    /**
     * 登录
     */
    suspend fun login(
        loginType: String,
        email: String = "",
        password: String = "",
        inviteCode: String = ""
    ): Resource<LoginResponse>

    /**
     * 邮箱注册
     */
    suspend fun registerEmail(
        email: String,
        password: String,
        code: String,
        inviteCode: String = ""
    ): Resource<LoginResponse>

    /**
     * 邮箱绑定
     */
    suspend fun bindEmail(userId: Long, email: String, code: String): Resource<Unit>

    /**
     * 发送邮箱验证码
     */
    suspend fun sendVerificationCode(email: String, type: String): Resource<Unit>

    /**
     * 重置密码
     */
    suspend fun resetPassword(email: String, password: String, code: String): Resource<Unit>

    /**
     * 更新缓存中的用户信息
     */
    suspend fun updateCachedProfile(
        username: String,
        signature: String,
        avatarUrl: String,
        backgroundUrl: String
    )

    /**
     * 会员状态写回本地
     */
    suspend fun updateMembership(
        isMember: Boolean,
        memberExpireTime: Long,
        aiExpiryTime: String
    )

    /**
     * 当前 AI 调用配置
     */
    suspend fun getCurrentAiConfig(): AiConfig?
}

/**
 * AI 调用配置：未设置用户自己的密钥时走后端代理，否则直连用户配置的 [apiEndpoint]。
 */
data class AiConfig(
    val useBackendProxy: Boolean,
    val apiEndpoint: String
) {
    /** 实际请求地址：走代理时为后端代理地址，否则为用户配置的地址（为空时 null）。 */
    fun getActualApiEndpoint(): String? =
        if (useBackendProxy) BACKEND_PROXY_ENDPOINT else apiEndpoint.ifBlank { null }

    companion object {
        /**
         * Compile-time constant returned whenever useBackendProxy is true, whatever apiEndpoint
         * holds.
         */
        const val BACKEND_PROXY_ENDPOINT = "https://backend.example/api/ai/summarize"
    }
}
