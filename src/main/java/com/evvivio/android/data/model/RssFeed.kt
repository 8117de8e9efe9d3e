package com.evvivio.android.data.model

/**
 * RSS 源模型
 */
data class RssFeed(
    val id: String,
    val title: String,
    val description: String?,
    val feedUrl: String,
    val urlMd5: String,               // URL 的 MD5 值
    val websiteUrl: String?,
    val imageUrl: String?,
    val lastUpdated: Long = 0,
    val isNotificationEnabled: Boolean = false,
    val category: String? = null,
    val unreadCount: Int = 0,
    val isFavorite: Boolean = false,
    val active: Boolean = false,
    val etag: String? = null,         // 条件请求指纹
    val lastModified: String? = null, // 条件请求指纹
    val lastCheckedAt: Long = 0,      // 最近一次拉取时间戳
    val lastError: String? = null     // 最近一次拉取/解析错误信息
)
