package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 邀请码记录（查看邀请码对应的所有邀请用户）
data class InviteCodeRecordResponse(
    @SerializedName("inviteCode") val inviteCode: String,
    @SerializedName("inviteUserList") val inviteUserList: List<InviteUserRecord>
)
