/*
 * Request body whose Gson keys match the property names userId and deviceType.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

data class GenerateInviteCodeRequest(
    @SerializedName("userId")
    val userId: Long,
    
    @SerializedName("deviceType")
    val deviceType: String
)
