/*
 * Holds the membership screen's display state: login and member status, expiry times, chosen plan
 * and payment channel, and order progress.
 */
package com.evvivio.android.ui.pages.membership

import com.evvivio.android.data.model.HbPlan

/**
 * Starts in loading with the yearly plan and the alipay channel selected.
 */
data class HbMembershipUiState(
    val loading: Boolean = true,
    val loggedIn: Boolean = false,
    val isMember: Boolean = false,
    val memberExpireTime: Long? = null,
    /** 接口返回的 aiExpiryTime，可空。 */
    val aiExpireTime: String? = null,
    val selectedPlan: HbPlan = HbPlan.YEARLY,
    val channel: String = "alipay",
    val ordering: Boolean = false,
    val waitingOrderNo: String? = null,
    /** 待打开的支付链接，可空。 */
    val lastPayUrl: String? = null,
    val message: String? = null,
)
