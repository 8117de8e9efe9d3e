package com.evvivio.android.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * RSS 源模型（Room 表 `rss_feeds`）
 */
@Entity(tableName = "rss_feeds")
data class RssFeed(
    @PrimaryKey val id: String,
    val title: String,
    val description: String?,
    val feedUrl: String,
    val urlMd5: String,               // URL 的 MD5 值
    val websiteUrl: String?,
    val imageUrl: String?,
    @ColumnInfo(name = "lastFetched") val lastUpdated: Long = 0,
    val notificationEnabled: Boolean = false,
    val isPublic: Boolean = false,
    val category: String? = null,
    val unreadCount: Int = 0,
    val isFavorite: Boolean = false,
    val active: Boolean = false,
    val etag: String? = null,         // 条件请求指纹
    val lastModified: String? = null, // 条件请求指纹
    val lastCheckedAt: Long = 0,      // 最近一次拉取时间戳
    val lastError: String? = null     // 最近一次拉取/解析错误信息
)
