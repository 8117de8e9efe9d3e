package com.evvivio.android.data.model

/**
 * 排行榜用户数据模型
 */
data class RankingUser(
    val id: String,
    val username: String,
    val avatarUrl: String?,
    val bio: String?,        // 用户简介签名
    val points: Int,
    val rank: Int  // 排名位置
)
