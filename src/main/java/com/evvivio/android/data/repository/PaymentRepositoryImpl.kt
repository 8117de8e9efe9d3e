/*
 * Wraps the payment HTTP service to create orders, query order status and refresh membership, each
 * on the IO dispatcher. Every call reads a stored access token from shared preferences. If the
 * token is empty it returns an Error without making a request; otherwise it sends the token as a
 * Bearer header. A response code of 200 becomes Success with the response data, and any other code
 * becomes Error with the server message, or a fixed fallback when that message is blank.
 * refreshMembership also writes the returned status into the auth repository before returning it.
 */
package com.evvivio.android.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.android.data.model.MembershipStatus
import com.evvivio.android.data.model.PaymentOrderStatus
import com.evvivio.android.data.model.ZpayCreateOrderRequest
import com.evvivio.android.data.model.ZpayOrder
import com.evvivio.android.data.remote.PaymentApiService
import com.evvivio.android.util.Resource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PaymentRepositoryImpl @Inject constructor(
    private val paymentApiService: PaymentApiService,
    private val authRepository: AuthRepository,
    @ApplicationContext context: Context
) : PaymentRepository {

    /**
     * The token is read afresh from these preferences on every call, so a token stored there later
     * is picked up by the next call.
     */
    private val prefs: SharedPreferences = AuthPrefs.of(context)

    /**
     * A missing key and a stored null both yield "", which each caller treats as not logged in.
     */
    private fun accessToken(): String = prefs.getString("access_token", "") ?: ""

    override suspend fun createOrder(productId: String, channel: String): Resource<ZpayOrder> {
        return withContext(Dispatchers.IO) {
            val token = accessToken()
            if (token.isEmpty()) {
                // return@withContext leaves the IO block early with an Error, so no request is
                // sent without a token.
                return@withContext Resource.Error("请先登录")
            }
            try {
                val response = paymentApiService.createOrder(
                    "Bearer $token",
                    ZpayCreateOrderRequest(productId, channel)
                )
                // Only code 200 counts as success; for example, code 401 with a blank message
                // yields Error("创建订单失败").
                if (response.code == 200) {
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message.ifBlank { "创建订单失败" })
                }
            } catch (e: Exception) {
                // Any Exception thrown by the request or while reading the response is mapped to
                // text by networkErrorText instead of being propagated.
                Resource.Error(networkErrorText(e))
            }
        }
    }

    override suspend fun orderStatus(outTradeNo: String): Resource<PaymentOrderStatus> {
        return withContext(Dispatchers.IO) {
            val token = accessToken()
            if (token.isEmpty()) {
                return@withContext Resource.Error("请先登录")
            }
            try {
                val response = paymentApiService.orderStatus("Bearer $token", outTradeNo)
                if (response.code == 200) {
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message.ifBlank { "查询订单失败" })
                }
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }

    override suspend fun refreshMembership(): Resource<MembershipStatus> {
        return withContext(Dispatchers.IO) {
            val token = accessToken()
            if (token.isEmpty()) {
                return@withContext Resource.Error("请先登录")
            }
            try {
                val response = paymentApiService.membershipStatus("Bearer $token")
                // The early return on a non-200 code leaves the membership stored in the auth
                // repository unchanged.
                if (response.code != 200) {
                    return@withContext Resource.Error(response.message.ifBlank { "获取会员状态失败" })
                }
                val status = response.data
                // Nulls are replaced before storing: a missing expire time becomes 0L and a
                // missing AI expiry becomes "".
                authRepository.updateMembership(
                    status.isMember,
                    status.memberExpireTime ?: 0L,
                    status.aiExpiryTime ?: ""
                )
                // The status is returned exactly as received, not with the defaulted values
                // written above.
                Resource.Success(status)
            } catch (e: Exception) {
                Resource.Error(networkErrorText(e))
            }
        }
    }
}
