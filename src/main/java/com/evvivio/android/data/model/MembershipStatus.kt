package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 会员状态模型
 */
data class MembershipStatus(
    @SerializedName("isMember") val isMember: Boolean = false,
    @SerializedName("memberExpireTime") val memberExpireTime: Long? = null,
    @SerializedName("aiExpiryTime") val aiExpiryTime: String? = null,
    @SerializedName("rssMax") val rssMax: Int? = null
)
