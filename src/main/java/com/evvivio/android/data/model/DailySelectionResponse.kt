package com.evvivio.android.data.model

// 每日精选文章响应
data class DailySelectionResponse(
    val code: Int,
    val message: String,
    val total: Int,
    val pageIndex: Int,
    val pageSize: Int,
    val data: List<DailySelectionArticle>
)
