package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 招待コード利用レスポンス
 */
data class UseInviteCodeResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("inviterRewardDays")
    val inviterRewardDays: Int,
    
    @SerializedName("inviteeRewardDays")
    val inviteeRewardDays: Int,
    
    @SerializedName("message")
    val message: String
)
