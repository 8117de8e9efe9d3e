/*
 * Names the shared-preferences file and keys that hold the signed-in session and profile. `of`
 * opens that file; AuthTokenRefresher reads tokens from it and clears the whole file when the
 * session ends.
 */
package com.evvivio.android.data.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * 认证态本地持久化。
 * Access token 的刷新由 [AuthTokenRefresher] 处理。
 */
object AuthPrefs {
    const val NAME = "auth_prefs"

    const val ACCESS_TOKEN = "access_token"
    const val REFRESH_TOKEN = "refresh_token"
    /**
     * EXPIRES_IN holds the server's lifetime in seconds, while TOKEN_EXPIRE_TIME holds the
     * absolute epoch-millisecond deadline derived from it.
     */
    const val EXPIRES_IN = "expires_in"
    const val TOKEN_EXPIRE_TIME = "token_expire_time"

    const val USER_UUID = "user_uuid"
    const val USER_ID = "user_id"
    const val USERNAME = "username"
    const val AVATAR_URL = "avatar_url"
    const val EMAIL = "email"
    const val SIGNATURE = "signature"
    const val ROLE = "role"
    const val IS_MEMBER = "is_member"
    const val MEMBER_EXPIRE_TIME = "member_expire_time"
    const val AI_EXPIRY_TIME = "ai_expiry_time"
    const val BACKGROUND_URL = "background_url"

    fun of(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
