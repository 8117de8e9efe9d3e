package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 招待コード利用リクエスト
 */
data class UseInviteCodeRequest(
    @SerializedName("inviteCode")
    val inviteCode: String,
    
    @SerializedName("newUserId")
    val newUserId: Long,
    
    @SerializedName("deviceType")
    val deviceType: String
)
