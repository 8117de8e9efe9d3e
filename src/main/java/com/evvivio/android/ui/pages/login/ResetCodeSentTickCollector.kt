package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** 找回密码流程：每收到一次验证码发送成功事件，递增 tick。 */
private class ResetCodeSentTickCollector(
    private val resetCodeSentTick: MutableIntState,
) : FlowCollector<Unit> {
    /**
     * A separate counter from the register flow, so each flow tracks its own sends.
     */
    override suspend fun emit(value: Unit) {
        resetCodeSentTick.intValue = resetCodeSentTick.intValue + 1
    }
}
