/*
 * Each Unit emitted into this collector starts LoginActivity in a new, cleared task, which drops
 * earlier screens; NEW_TASK also allows launching from a non-activity Context.
 */
package com.evvivio.android.ui.pages.profile

import android.content.Context
import android.content.Intent
import com.evvivio.android.LoginActivity
import kotlinx.coroutines.flow.FlowCollector

private class DeactivatedRedirectCollector(private val context: Context) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val intent = Intent(context, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
    }
}
