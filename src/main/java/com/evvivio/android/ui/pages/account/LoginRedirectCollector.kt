/*
 * Flow collector that starts LoginActivity on each emission. NEW_TASK allows launching from a
 * non-activity context, and CLEAR_TASK removes the existing activities so back cannot return to
 * them.
 */
package com.evvivio.android.ui.pages.account

import android.content.Context
import android.content.Intent
import com.evvivio.android.LoginActivity
import kotlinx.coroutines.flow.FlowCollector

/** 跳转到登录页并清空当前任务栈。 */
internal class LoginRedirectCollector(
    private val context: Context,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    context.startActivity(
        Intent(context, LoginActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        },
    )
  }
}
