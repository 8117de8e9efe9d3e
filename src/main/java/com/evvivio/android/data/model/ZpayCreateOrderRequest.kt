/*
 * Request body pairing a product id with a payment channel; both fields are required.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

data class ZpayCreateOrderRequest(
    @SerializedName("productId") val productId: String,
    @SerializedName("channel") val channel: String
)
