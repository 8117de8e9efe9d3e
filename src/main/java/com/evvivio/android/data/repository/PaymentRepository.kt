/*
 * Declares payment operations: create an order for a product on a channel, check an order's status
 * by trade number, and refresh membership.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.MembershipStatus
import com.evvivio.android.data.model.PaymentOrderStatus
import com.evvivio.android.data.model.ZpayOrder
import com.evvivio.android.util.Resource

interface PaymentRepository {
    suspend fun createOrder(productId: String, channel: String): Resource<ZpayOrder>
    suspend fun orderStatus(outTradeNo: String): Resource<PaymentOrderStatus>
    /**
     * Each result is wrapped in a Resource.
     */
    suspend fun refreshMembership(): Resource<MembershipStatus>
}
