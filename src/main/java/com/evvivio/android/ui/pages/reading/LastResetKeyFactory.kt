/*
 * Supplies a new mutable Compose string state on each call, so it can serve as the initializer for
 * remembered state.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 上次重置 key 的状态工厂，初始为空串 */
private object LastResetKeyFactory : () -> MutableState<String> {
  override fun invoke(): MutableState<String> = mutableStateOf("")
}
