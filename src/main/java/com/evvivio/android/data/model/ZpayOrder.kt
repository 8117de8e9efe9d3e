/*
 * Holds a payment order read through Gson and, for a given channel, chooses which of its four
 * optional link fields to open.
 */
package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

data class ZpayOrder(
    @SerializedName("outTradeNo") val outTradeNo: String = "",
    @SerializedName("productId") val productId: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("channel") val channel: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("payUrl") val payUrl: String? = null,
    @SerializedName("payUrl2") val payUrl2: String? = null,
    @SerializedName("qrcode") val qrcode: String? = null,
    @SerializedName("img") val img: String? = null
) {
    // Returns the first non-blank http(s) link; for "wxpay" payUrl2 is tried first.
    fun payUrlFor(channel: String): String? {
        // Only the exact, case-sensitive string "wxpay" changes the order; any other channel, even
        // an empty one, tries payUrl first.
        val candidates = if (channel == "wxpay") {
            listOf(payUrl2, payUrl, img, qrcode)
        } else {
            listOf(payUrl, payUrl2, img, qrcode)
        }
        return candidates.firstOrNull { !it.isNullOrBlank() && it.startsWith("http", ignoreCase = true) }
    }
}
