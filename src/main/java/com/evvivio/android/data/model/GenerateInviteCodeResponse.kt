/*
 * Response body that Gson fills from the invitationCode, expiresIn and shareUrl JSON keys.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

data class GenerateInviteCodeResponse(
    @SerializedName("invitationCode")
    val invitationCode: String,
    
    @SerializedName("expiresIn")
    val expiresIn: Long,
    
    @SerializedName("shareUrl")
    val shareUrl: String
)
