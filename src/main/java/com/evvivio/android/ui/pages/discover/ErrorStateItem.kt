/*
 * Builds the full-area error item that shows the failure message, an icon and a retry button wired
 * to onRetry.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbStateView

/**
 * The action slot builds RetryButtonContent and calls the returned composable at once, so the
 * button is emitted inside HbStateView's composition.
 */
internal fun ErrorStateItem(
    error: String,
    onRetry: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    HbStateView(
        title = "内容加载失败",
        desc = error,
        icon = Icons.Outlined.Explore,
        action = { RetryButtonContent(onRetry = onRetry)() },
    )
}
