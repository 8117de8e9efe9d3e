package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 后端统一响应体：[code] 为 200 表示成功，[message] 为服务端提示，[data] 为业务数据。
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T
)
