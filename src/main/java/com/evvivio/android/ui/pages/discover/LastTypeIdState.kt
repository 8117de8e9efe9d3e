/*
 * Creates a new MutableState holding an empty string each time it is invoked, for use as an
 * initializer.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * lastTypeId 的初始状态：空字符串。
 */
internal object LastTypeIdState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
