package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** 每收到一次验证码发送成功事件，递增 tick。 */
private class CodeSentTickCollector(
    private val codeSentTick: MutableIntState,
) : FlowCollector<Unit> {
    /**
     * The payload is empty, so changing the count lets identical repeated events register.
     */
    override suspend fun emit(value: Unit) {
        codeSentTick.intValue = codeSentTick.intValue + 1
    }
}
