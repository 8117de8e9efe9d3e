/*
 * Send-code click action: it validates the email and asks the view model for a bind code only when
 * validation returns null.
 */
package com.evvivio.android.ui.pages.account

import androidx.compose.runtime.MutableState

internal class SendCodeAction(
    private val viewModel: HbAccountSecurityViewModel,
    private val email: MutableState<String>,
    private val emailErr: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Assigning the result also clears an earlier error once the email passes.
    emailErr.value = validateEmail(email.value)
    if (emailErr.value != null) return
    viewModel.sendBindCode(email.value)
  }
}
