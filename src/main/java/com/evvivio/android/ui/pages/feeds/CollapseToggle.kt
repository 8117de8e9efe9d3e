/*
 * Writes the opposite of the collapse flag captured at construction into the shared per-group map.
 * Calling it again writes the same value.
 */
package com.evvivio.android.ui.pages.feeds

/**
 * Toggle collapse state for a group.
 */
internal class CollapseToggle(
    private val collapsed: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val group: String,
    private val isCollapsed: Boolean,
) : () -> Unit {
    override fun invoke() {
        collapsed[group] = !isCollapsed
    }
}
