/*
 * Returns a fresh mutable Compose string state on every call, so callers never share one instance.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 已见未读 id 的 CSV 状态工厂，初始为空串 */
private object UnreadSeenCsvFactory : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("")
}
