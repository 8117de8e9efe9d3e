package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 邀请配置响应
data class InvitationRewardConfigResponse(
    @SerializedName("levels") val levels: List<InvitationLevelConfig>,
    @SerializedName("inviteRewardDays") val inviteRewardDays: Int,
    @SerializedName("friendRewardDays") val friendRewardDays: Int,
    @SerializedName("autoDistribute") val autoDistribute: Boolean
)
