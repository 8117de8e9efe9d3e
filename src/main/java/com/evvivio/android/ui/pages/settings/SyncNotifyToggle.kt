/*
 * Sync-notification switch callback that updates Compose state, persists the value, and only when
 * enabling hands off to requestNotificationPermission with the launcher.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings

/** Turning notifications on also asks for the notification permission through
 *  [notificationPermissionLauncher]. */
internal class SyncNotifyToggle(
    private val context: Context,
    private val syncNotify: MutableState<Boolean>,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        syncNotify.value = enabled
        HbSettings.setSyncNotify(context, enabled)
        // The preference is already saved as enabled before any permission result arrives, and
        // turning it off makes no permission call.
        if (enabled) requestNotificationPermission(context, notificationPermissionLauncher)
    }
}
