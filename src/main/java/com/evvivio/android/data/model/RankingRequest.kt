package com.evvivio.android.data.model

// 排行榜请求类型
data class RankingRequest(
    val type: String,
    val pageIndex: Int = 1,
    val pageSize: Int = 20
)
