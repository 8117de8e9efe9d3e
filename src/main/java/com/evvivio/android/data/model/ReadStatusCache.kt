package com.evvivio.android.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 已读状态缓存（Room 表 `read_status_cache`）
 */
@Entity(tableName = "read_status_cache")
data class ReadStatusCache(
    @PrimaryKey val linkMd5: String,  // linkMd5
    val url: String,            // 链接URL
    val isRead: Boolean = true,         // 是否已读
    val lastRead: Date = Date(), // 已读时间
    val cachedAt: Date = Date(), // 缓存时间
    @ColumnInfo(name = "expiryDate") val expireAt: Date = Date(System.currentTimeMillis() + 48 * 60 * 60 * 1000) // 48小时后过期
)
