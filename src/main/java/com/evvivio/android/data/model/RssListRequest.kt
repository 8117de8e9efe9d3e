package com.evvivio.android.data.model

/**
 * RSS源列表请求参数
 */
data class RssListRequest(
    val pageIndex: Int = 1,      // 页码，从1开始
    val pageSize: Int = 20,      // 每页数量
    val key: String = "",        // 搜索关键词（可选）
    val language: String = "zh-CN" // 语言
)
