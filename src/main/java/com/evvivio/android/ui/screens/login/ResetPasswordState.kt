/*
 * Possible outcomes of a password reset as seen by the UI; only Error carries a message.
 */
package com.evvivio.android.ui.screens.login

sealed class ResetPasswordState {
    object Idle : ResetPasswordState()
    object Loading : ResetPasswordState()
    object Success : ResetPasswordState()
    data class Error(val message: String) : ResetPasswordState()
}
