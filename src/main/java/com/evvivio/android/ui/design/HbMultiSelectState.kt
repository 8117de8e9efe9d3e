package com.evvivio.android.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Ephemeral selection state for "multi-select" mode — while it is on, rows toggle in and out of the
 * picks.
 *
 * State only — no UI of its own. Not persisted: turning multi-select off clears the picks.
 */
class HbMultiSelectState {
    /** Whether multi-select is active. */
    var enabled: Boolean by mutableStateOf(false)
        private set

    private val pickedKeys = mutableStateListOf<String>()

    /** Keys currently picked — in pick order. */
    fun pickedKeys(): List<String> = pickedKeys.toList()

    /** How many books are currently picked. */
    val pickedCount: Int get() = pickedKeys.size

    /** Whether a given book is picked. */
    fun isPicked(key: String): Boolean = key in pickedKeys

    /** Toggle one book in/out of the picks. */
    fun toggle(key: String) {
        // remove returns false when the key is absent, so it is added instead; toggling the same
        // key twice restores the previous picks.
        if (!pickedKeys.remove(key)) pickedKeys.add(key)
    }

    /** Turn multi-select on/off. Turning it off clears the picks; re-entering starts empty. */
    fun setSelecting(on: Boolean) {
        // Asking for the current mode is a no-op, so re-enabling while already on keeps the
        // existing picks.
        if (enabled == on) return
        enabled = on
        // Only the off transition clears.
        if (!on) pickedKeys.clear()
    }

    /** Replace the picks with [keys]. */
    fun setPicked(keys: List<String>) {
        pickedKeys.clear(); pickedKeys.addAll(keys)
    }
}
