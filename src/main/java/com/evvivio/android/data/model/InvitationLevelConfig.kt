package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 邀请等级配置
data class InvitationLevelConfig(
    @SerializedName("level") val level: Int,
    @SerializedName("targetCount") val targetCount: Int,
    @SerializedName("bonusRewardDays") val bonusRewardDays: Int,
    @SerializedName("levelName") val levelName: String
)
