package com.evvivio.android.data.model

/**
 * 排行榜用户数据类
 */
data class RankingUserData(
    val userId: String,
    val username: String,
    val rank: String,
    val count: String,
    val avatarUrl: String?,
    val signature: String?,
    val backgroundUrl: String?
)
