package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 用户资料（`api/v1/user/profile` 的 data）。
 */
data class AppUser(
    @SerializedName("username") val username: String,
    @SerializedName("signature") val signature: String?,
    @SerializedName("avatarUrl") val avatarUrl: String?,
    @SerializedName("backgroundUrl") val backgroundUrl: String?
)
