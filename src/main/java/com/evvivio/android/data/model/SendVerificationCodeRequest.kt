package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 发送验证码请求实体类
 */
data class SendVerificationCodeRequest(
    @SerializedName("email")
    val email: String,
    
    @SerializedName("type")
    val type: String  // 验证码类型
)
