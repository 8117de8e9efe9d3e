package com.evvivio.android.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.evvivio.android.data.prefs.HbSettings
import java.util.concurrent.TimeUnit

/**
 * Periodic sync scheduler.
 *
 * Reads the current settings (autoSync / syncIntervalMinutes / wifiOnly) and
 * (re)registers a unique periodic work. Call [reschedule] after any
 * interval-related setting changes.
 *
 * WorkManager's minimum periodic interval is 15 minutes; if the user picks a
 * shorter value we clamp to 15.
 */
object HbSyncScheduler {

    private const val UNIQUE_NAME = "hb_periodic_sync"
    const val MIN_INTERVAL_MINUTES = 15L

    fun reschedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        val enabled = HbSettings.autoSync(ctx)
        val intervalMin = HbSettings.syncIntervalMinutes(ctx)
        // A zero or negative interval counts as off, like autoSync false, so the existing work is
        // cancelled.
        if (!enabled || intervalMin <= 0) {
            wm.cancelUniqueWork(UNIQUE_NAME)
            return
        }
        // Values below the WorkManager floor are raised, e.g. 5 becomes 15, while 30 stays 30.
        val clamped = maxOf(intervalMin.toLong(), MIN_INTERVAL_MINUTES)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (HbSettings.wifiOnly(ctx)) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            .build()
        val req = PeriodicWorkRequestBuilder<HbSyncWorker>(clamped, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // UPDATE changes an already enqueued work of this name in place, so repeated calls never
        // stack a second periodic job.
        wm.enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
