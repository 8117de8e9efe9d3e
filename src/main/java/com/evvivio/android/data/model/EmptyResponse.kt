package com.evvivio.android.data.model

// 处理空响应体的请求
data class EmptyResponse(val dummy: String = "")
