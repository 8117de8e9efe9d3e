/*
 * Pairs each ranking period with a lowercase key string and a display label, and looks a period up
 * by its key.
 */
package com.evvivio.android.data.model

/**
 * 排行榜类型枚举
 * 用于区分不同维度的排行榜：日、周、月、总
 */
enum class RankingType(val value: String, val displayName: String) {
    DAILY("daily", "今日榜单"),
    WEEKLY("weekly", "本周榜单"), 
    MONTHLY("monthly", "本月榜单"),
    TOTAL("total", "总榜单");
    
    companion object {
        fun fromValue(value: String): RankingType? {
            // Matching is case-sensitive, so an unknown key such as "Daily" returns null.
            return entries.find { it.value == value }
        }
    }
}
