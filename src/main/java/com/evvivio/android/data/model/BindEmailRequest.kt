package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 绑定邮箱请求
data class BindEmailRequest(
    @SerializedName("userId")
    val userId: Long,
    @SerializedName("email")
    val email: String,
    @SerializedName("code")
    val code: String
)
