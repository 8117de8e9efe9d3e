/*
 * Auto-sync switch callback that mirrors the value into Compose state, persists it, then
 * reschedules background sync.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.sync.HbSyncScheduler

internal class AutoSyncToggle(
    private val context: Context,
    private val autoSync: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        autoSync.value = enabled
        HbSettings.setAutoSync(context, enabled)
        // Rescheduling runs after the write, so any stored setting it reads already holds the new
        // value.
        HbSyncScheduler.reschedule(context)
    }
}
