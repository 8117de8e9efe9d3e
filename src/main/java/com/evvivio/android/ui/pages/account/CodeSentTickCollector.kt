/*
 * Because the counter changes on every emission, anything keyed on it reacts even when the same
 * event repeats.
 */
package com.evvivio.android.ui.pages.account

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** 每次验证码发送成功时递增计数。 */
internal class CodeSentTickCollector(
    private val codeSentTick: MutableIntState,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    codeSentTick.value++
  }
}
