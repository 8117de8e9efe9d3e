/*
 * Wraps a back callback as a function object that forwards each call.
 */
package com.evvivio.android.ui.pages.account

internal class BackAction(
    private val onBack: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onBack()
  }
}
