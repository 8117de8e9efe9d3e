package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 注册请求
 */
data class RegisterRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("code") val code: String,
    @SerializedName("inviteCode") val inviteCode: String = ""
)
