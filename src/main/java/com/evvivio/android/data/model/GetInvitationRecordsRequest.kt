package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

// 邀请记录请求
data class GetInvitationRecordsRequest(
    @SerializedName("userId") val userId: Long,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 20,
    @SerializedName("status") val status: String? = null
)
