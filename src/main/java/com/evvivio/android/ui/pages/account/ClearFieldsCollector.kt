/*
 * Flow collector that resets the email and code fields to empty strings on every emission and
 * ignores the Unit value.
 */
package com.evvivio.android.ui.pages.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ClearFieldsCollector(
    private val email: MutableState<String>,
    private val code: MutableState<String>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    email.value = ""
    code.value = ""
  }
}
