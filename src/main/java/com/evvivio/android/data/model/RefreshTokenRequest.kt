package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Refresh Token 请求体
 */
data class RefreshTokenRequest(
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("deviceType") val deviceType: String
)
