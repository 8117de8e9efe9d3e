package com.evvivio.android.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 文章 AI 摘要的离线副本（Room 表 `article_summaries`），以文章链接的 MD5 为键。
 */
@Entity(tableName = "article_summaries")
data class ArticleSummary(
    @PrimaryKey val linkMd5: String,
    @ColumnInfo(name = "content") val summary: String,
    val updatedAt: Long
)
