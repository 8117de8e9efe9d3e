package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 登录/注册响应体
 */
data class LoginResponse(
    @SerializedName("userId") val userId: Long,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("username") val username: String,
    @SerializedName("avatarUrl") val avatarUrl: String,
    @SerializedName("signature") val signature: String,
    @SerializedName("backgroundUrl") val backgroundUrl: String,
    @SerializedName("role") val role: String,
    @SerializedName("isNewUser") val isNewUser: Boolean,
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiresIn") val expiresIn: Long,
    @SerializedName("isMember") val isMember: Boolean,
    @SerializedName("memberExpireTime") val memberExpireTime: Long,
    @SerializedName("aiExpiryTime") val aiExpiryTime: String,
    @SerializedName("email") val email: String,
)
