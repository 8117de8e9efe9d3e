package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 每日精选文章项
data class DailySelectionArticle(
    val rssTitle: String,
    val rssLogo: String?,
    val title: String,
    val summary: String?,
    val url: String,
    val firstImageUrl: String?,
    @SerializedName("publishTime")
    val publishTime: String
)
