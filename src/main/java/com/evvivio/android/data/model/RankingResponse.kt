package com.evvivio.android.data.model

/**
 * 排行榜响应数据类
 */
data class RankingResponse(
    val code: Int,
    val message: String,
    val total: Int,
    val pageIndex: Int,
    val pageSize: Int,
    val data: List<RankingUserData>,
    val user: RankingUserData?
)
