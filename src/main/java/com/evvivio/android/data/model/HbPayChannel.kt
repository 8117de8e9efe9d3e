/*
 * Holds the two payment channel identifiers as compile-time string constants.
 */
package com.evvivio.android.data.model

object HbPayChannel {
    const val ALIPAY = "alipay"
    const val WXPAY = "wxpay"
}
