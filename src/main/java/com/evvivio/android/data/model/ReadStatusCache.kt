package com.evvivio.android.data.model

import java.util.Date

/**
 * 已读状态缓存
 */
data class ReadStatusCache(
    val linkMd5: String,  // linkMd5
    val url: String,            // 链接URL
    val isRead: Boolean = true,         // 是否已读
    val readTime: Date = Date(), // 已读时间
    val cacheTime: Date = Date(), // 缓存时间
    val expireTime: Date = Date(System.currentTimeMillis() + 48 * 60 * 60 * 1000) // 48小时后过期
)
