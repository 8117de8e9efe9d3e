package com.evvivio.android.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 文章模型（Room 表 `articles`）；[linkMd5] 为链接的 MD5，用于去重。
 */
@Entity(tableName = "articles", indices = [Index("feedId"), Index("linkMd5")])
data class Article(
    @PrimaryKey val id: String,
    val feedId: String?,
    val title: String,
    val description: String?,
    val content: String?,
    val textContent: String? = null,  // 纯文本，供搜索
    val link: String,
    val linkMd5: String,
    val author: String? = null,
    val publishDate: Date,
    val fetchDate: Date = Date(),
    val imageUrl: String? = null,
    val isFullyLoaded: Boolean = false,
    val loadingFailed: Boolean = false,
    val isRead: Boolean = false,
    val isFavorite: Boolean = false
)
