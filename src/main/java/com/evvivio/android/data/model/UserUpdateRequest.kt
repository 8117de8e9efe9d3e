/*
 * Holds optional profile fields that Gson serializes under the keys shown; every field defaults to
 * null.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

data class UserUpdateRequest(
    @SerializedName("username") val username: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("signature") val signature: String? = null,
    @SerializedName("backgroundUrl") val backgroundUrl: String? = null
)
