package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 被邀请的用户信息
data class InviteUserRecord(
    @SerializedName("username") val username: String,
    @SerializedName("inviteTime") val inviteTime: String
)
