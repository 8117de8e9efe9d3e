/*
 * Callback for the auto full-text switch that mirrors the value into Compose state and then
 * persists it through HbSettings.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings

internal class AutoFullTextToggle(
    private val context: Context,
    private val autoFullText: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Neither step compares against the current value, so passing the same value again rewrites
     * both.
     */
    override fun invoke(enabled: Boolean) {
        autoFullText.value = enabled
        HbSettings.setAutoFullText(context, enabled)
    }
}
