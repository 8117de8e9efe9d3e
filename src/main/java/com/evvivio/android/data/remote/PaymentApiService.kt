/*
 * Retrofit declarations for creating ZPAY orders, polling an order's status by trade number and
 * reading the caller's membership status. The caller supplies each Authorization value, and every
 * result comes inside `ApiResponse`.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.MembershipStatus
import com.evvivio.android.data.model.PaymentOrderStatus
import com.evvivio.android.data.model.ZpayCreateOrderRequest
import com.evvivio.android.data.model.ZpayOrder
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * ZPAY 支付 + 会员订阅状态 API。
 * 鉴权请求手动传 Authorization 头。
 */
interface PaymentApiService {

    // ── 支付 ─────────────────────────────────────────────────────────────
    @POST("api/v1/payment/zpay/create")
    suspend fun createOrder(
        @Header("Authorization") accessToken: String,
        @Body request: ZpayCreateOrderRequest
    ): ApiResponse<ZpayOrder>

    /**
     * `outTradeNo` fills the `{outTradeNo}` path segment. Retrofit URL-encodes it by default, so
     * special characters stay within one segment.
     */
    @GET("api/v1/payment/zpay/order/{outTradeNo}")
    suspend fun orderStatus(
        @Header("Authorization") accessToken: String,
        @Path("outTradeNo") outTradeNo: String
    ): ApiResponse<PaymentOrderStatus>

    // ── 会员订阅状态 ─────────────────────────────────────────────────────
    @GET("api/v1/subscription/status")
    suspend fun membershipStatus(
        @Header("Authorization") accessToken: String
    ): ApiResponse<MembershipStatus>
}
