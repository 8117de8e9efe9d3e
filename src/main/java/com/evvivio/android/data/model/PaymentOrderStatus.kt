/*
 * Holds the result of a payment order status check, mapped from JSON keys by Gson, and derives
 * whether the order is paid from its status text.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payment order status check response
 */
data class PaymentOrderStatus(
    @SerializedName("outTradeNo") val outTradeNo: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("productId") val productId: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("paidAt") val paidAt: String? = null,
    @SerializedName("aiExpiryTime") val aiExpiryTime: String? = null,
) {
    /**
     * Only the exact, case-sensitive "paid" counts, so any other status, including the empty
     * default, gives false.
     */
    val isPaid: Boolean get() = status == "paid"
}
