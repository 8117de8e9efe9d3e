/*
 * Carries one login call's fields, which Gson serializes under the JSON names that each
 * SerializedName annotation gives.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Credential fields default to empty strings rather than null, while loginType, deviceId,
 * deviceType and appVersion must always be passed.
 */
data class LoginRequest(
    @SerializedName("loginType")
    val loginType: String,
    @SerializedName("authCode")
    val authCode: String = "",
    @SerializedName("idToken")
    val idToken: String = "",
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("deviceType")
    val deviceType: String,
    @SerializedName("appVersion")
    val appVersion: String,
    @SerializedName("email")
    val email: String = "",
    @SerializedName("password")
    val password: String = "",
    @SerializedName("inviteCode")
    val inviteCode: String = ""
)
