package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.ui.design.HbToastState

/** Persists [days] as the chosen retention window, closes its sheet, and fires the actual cleanup
 *  on [viewModel]. */
internal class RetentionApply(
    private val days: Int,
    private val context: Context,
    private val viewModel: HbSettingsViewModel,
    private val retention: MutableIntState,
    private val retentionSheet: MutableState<Boolean>,
    private val toast: HbToastState,
) : () -> Unit {
    override fun invoke() {
        retention.intValue = days
        // Saved before applyRetention because that call receives no days argument, only the result
        // callback.
        HbSettings.setRetentionDays(context, days)
        retentionSheet.value = false
        // The pruned count comes back through this callback and is shown as a toast.
        viewModel.applyRetention(RetentionResultToast(toast))
    }
}
