package com.evvivio.android.data.model

/**
 * RSS源列表响应
 */
data class RssListResponse(
    val code: String? = null,                // 响应代码
    val message: String? = null,             // 响应消息
    val total: Int = 0,                     // 总数
    val pageIndex: Int = 1,                 // 当前页码
    val pageSize: Int = 20,                 // 每页数量
    val data: List<RssInfo> = emptyList(),   // RSS源列表
    val user: Any? = null                    // 用户信息（可选）
)
