/*
 * Each instance is bound to one minutes value, and invoking it updates Compose state, persists the
 * interval, reschedules sync, then closes the frequency sheet.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.sync.HbSyncScheduler

internal class SyncIntervalSelect(
    private val minutes: Int,
    private val context: Context,
    private val syncMinutes: MutableIntState,
    private val freqSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        syncMinutes.intValue = minutes
        HbSettings.setSyncIntervalMinutes(context, minutes)
        // Reschedule with the new interval.
        HbSyncScheduler.reschedule(context)
        // Closing the sheet comes last, after the new interval is stored and scheduling has rerun.
        freqSheet.value = false
    }
}
