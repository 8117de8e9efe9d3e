/*
 * Holds the state of a membership purchase screen and the flow from membership status to order to
 * payment confirmation. Every change goes through one state flow that the page observes. The flow
 * runs in this order: refresh loads membership status, purchase creates an order and puts the pay
 * address into state, the page opens it and calls onPayUrlOpened, and pollOrder then checks the
 * order until it is paid or gives up. The field lastPayUrl and the job pollJob persist between
 * these calls.
 */
package com.evvivio.android.ui.pages.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.HbPlan
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.data.repository.PaymentRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 会员开通页的状态与逻辑。
 *
 * 职责：展示会员状态（[refresh]）、选择套餐与支付方式、下单后拉起支付页，
 * 并在支付页打开后轮询订单状态。
 */
@HiltViewModel
class HbMembershipViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val paymentRepository: PaymentRepository,
) : ViewModel() {

    /**
     * The single source of UI state. Every change copies the current value through update, so
     * fields not named in a copy keep their values.
     */
    private val _state = MutableStateFlow(HbMembershipUiState())
    val state: StateFlow<HbMembershipUiState> = _state.asStateFlow()

    /** 本次页面生命周期内最近一次下单拿到的完整支付地址。 */
    private var lastPayUrl: String? = null

    /** 支付页打开后轮询订单状态的任务；重复触发时先取消旧任务。 */
    private var pollJob: Job? = null

    init {
        // 进入页面立即加载会员状态
        refresh()
    }

    /**
     * 刷新会员状态：先读登录态与本地用户信息展示 → 未登录即停 → 登录后用
     * [PaymentRepository.refreshMembership] 从服务端刷新；刷新失败只结束加载并提示，不清空会员态。
     */
    fun refresh() {
        viewModelScope.launch {
            // 读登录态与本地用户信息，失败时按未登录 / 无用户处理
            val loggedInCache = runCatching { authRepository.isLoggedIn() }.getOrDefault(false)
            // The local user is read only when logged in. Any failure becomes null, which shows as
            // not a member with no expiry.
            val cachedUser = if (loggedInCache) runCatching { authRepository.getCurrentUser() }.getOrNull() else null
            // Shows the cached values with loading set to true before the network call, so the
            // page has data while the server refresh runs.
            _state.update {
                it.copy(
                    loading = true,
                    loggedIn = loggedInCache,
                    isMember = cachedUser?.isMember ?: false,
                    memberExpireTime = normalizeMillis(cachedUser?.memberExpireTime ?: 0L),
                    aiExpireTime = cachedUser?.aiExpiryTime,
                )
            }

            // 未登录：结束加载
            if (!loggedInCache) {
                _state.update { it.copy(loading = false) }
                return@launch
            }

            // 登录后从服务端刷新；失败不清空会员态
            when (val r = paymentRepository.refreshMembership()) {
                is Resource.Success -> {
                    val m = r.data
                    _state.update {
                        it.copy(
                            loading = false,
                            isMember = m.isMember,
                            memberExpireTime = normalizeMillis(m.memberExpireTime ?: 0L),
                            aiExpireTime = m.aiExpiryTime,
                        )
                    }
                }
                is Resource.Error -> _state.update { it.copy(loading = false, message = r.message) }
                // The refresh result is never Loading here, so nothing is done for it.
                Resource.Loading -> {}
            }
        }
    }

    /** 把时间戳规整为 epoch 毫秒，兼容秒 / 毫秒；非正数视为无。 */
    private fun normalizeMillis(raw: Long): Long? {
        if (raw <= 0L) return null
        // Values below 100_000_000_000 are treated as seconds. For example, 1_700_000_000 becomes
        // 1_700_000_000_000, while a value already in milliseconds passes through unchanged.
        return if (raw < 100_000_000_000L) raw * 1000 else raw
    }

    fun selectPlan(plan: HbPlan) {
        // The plan and channel are locked while an order request is in flight.
        if (_state.value.ordering) return
        _state.update { it.copy(selectedPlan = plan) }
    }

    fun selectChannel(channel: String) {
        if (_state.value.ordering) return
        _state.update { it.copy(channel = channel) }
    }

    /** 下单成功后把支付地址放入状态供页面打开；打开后由 [onPayUrlOpened] 开始轮询订单。 */
    fun purchase() {
        val s = _state.value
        // Blocks a second order while one is being created or while an earlier order is still
        // waiting for payment.
        if (s.ordering || s.waitingOrderNo != null) return
        if (!s.loggedIn) {
            _state.update { it.copy(message = "请先登录后再开通会员") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(ordering = true) }
            // Uses the snapshot s taken before launch, so the order uses the plan and channel
            // chosen at the moment of the tap.
            when (val r = paymentRepository.createOrder(s.selectedPlan.productId, s.channel)) {
                is Resource.Success -> {
                    val order = r.data
                    val payUrl = order.payUrlFor(s.channel)
                    // Stored even when null, so after a missing address reopenPayUrl does nothing.
                    lastPayUrl = payUrl
                    if (payUrl == null) {
                        _state.update { it.copy(ordering = false, message = "下单成功但没拿到支付地址，请稍后重试") }
                    } else {
                        _state.update {
                            // A non-null lastPayUrl in state is the page's signal to open the
                            // address. onPayUrlOpened or onPayUrlFailed then clears it.
                            it.copy(ordering = false, waitingOrderNo = order.outTradeNo, lastPayUrl = payUrl)
                        }
                    }
                }
                is Resource.Error -> _state.update { it.copy(ordering = false, message = r.message) }
                Resource.Loading -> {}
            }
        }
    }

    /** 用本次页面生命周期内最近一次下单拿到的完整支付地址重新打开。 */
    fun reopenPayUrl() {
        val url = lastPayUrl ?: return
        // Putting the address back into state triggers the page to open it again. The next
        // onPayUrlOpened restarts polling while an order is still waiting.
        _state.update { it.copy(lastPayUrl = url) }
    }

    /** 页面已拉起支付页：清掉待打开的地址，并开始轮询等待中的订单。 */
    fun onPayUrlOpened() {
        val outTradeNo = _state.value.waitingOrderNo
        // Clears the address so that the same state is not acted on twice.
        _state.update { it.copy(lastPayUrl = null) }
        if (outTradeNo != null) pollOrder(outTradeNo)
    }

    /** 页面在浏览器未拉起支付页时反馈失败。 */
    fun onPayUrlFailed() {
        _state.update { it.copy(lastPayUrl = null, message = "无法打开支付页面") }
    }

    /**
     * 向后端轮询订单支付状态；确认已支付后刷新会员状态并结束等待，
     * 超过次数仍未确认则结束等待并提示稍后再查。
     */
    private fun pollOrder(outTradeNo: String) {
        // Only one poll runs at a time. Restarting also resets the attempt count.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // 每 3 秒查询一次，共约 3 分钟。
            repeat(60) {
                delay(3_000)
                val status = paymentRepository.orderStatus(outTradeNo)
                // An error or an unpaid status simply moves on to the next attempt.
                if (status is Resource.Success && status.data.isPaid) {
                    val r = paymentRepository.refreshMembership()
                    _state.update {
                        if (r is Resource.Success) {
                            val m = r.data
                            it.copy(
                                isMember = m.isMember,
                                memberExpireTime = normalizeMillis(m.memberExpireTime ?: 0L),
                                aiExpireTime = m.aiExpiryTime,
                                waitingOrderNo = null,
                                message = "会员已开通，感谢支持",
                            )
                        } else {
                            // If the payment is confirmed but the refresh fails, membership is
                            // still marked active. The expiry times keep their previous values.
                            it.copy(isMember = true, waitingOrderNo = null, message = "会员已开通，感谢支持")
                        }
                    }
                    return@launch
                }
            }
            // Reached only when none of the 60 checks saw a paid status.
            _state.update {
                it.copy(waitingOrderNo = null, message = "暂未确认到支付结果，稍后可在本页重新查询")
            }
        }
    }

    fun consumeMessage() {
        // The page calls this after showing a message, so each message appears once.
        _state.update { it.copy(message = null) }
    }

    override fun onCleared() {
        // Stops any running poll when the screen's ViewModel is destroyed.
        pollJob?.cancel()
        super.onCleared()
    }
}
