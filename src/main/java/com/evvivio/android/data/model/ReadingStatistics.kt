package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 阅读量统计数据类
 */
data class ReadingStatistics(
    @SerializedName("dailyCount")
    val dailyCount: Int,
    
    @SerializedName("weeklyCount")
    val weeklyCount: Int,
    
    @SerializedName("monthlyCount")
    val monthlyCount: Int,
    
    @SerializedName("yearlyCount")
    val yearlyCount: Int,
    
    @SerializedName("totalCount")
    val totalCount: Int
)
