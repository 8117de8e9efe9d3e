/*
 * Keeping these lambdas as vals on one object builds each once, so callers pass the same instance
 * on every recomposition instead of a fresh lambda.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.runtime.Composable

import com.evvivio.android.ui.design.HbAppBarTitle
import com.evvivio.android.ui.design.HbSkeletonRow
import com.evvivio.android.ui.design.HbStateView

/**
 * 发现页复用的固定 Composable 片段：标题栏标题、加载骨架行和空分类提示。
 */
internal object HbDiscoverPageSingletons {
    internal val appBarTitle: @Composable RowScope.() -> Unit = {
        HbAppBarTitle("发现")
    }

    /**
     * The LazyItemScope receiver lets it go straight into a lazy list's item slot.
     */
    internal val skeletonRow: @Composable LazyItemScope.() -> Unit = {
        HbSkeletonRow(showLogo = true)
    }

    /**
     * The text is fixed, so every empty category shows the same message and icon.
     */
    internal val emptyCategory: @Composable LazyItemScope.() -> Unit = {
        HbStateView(
            "这个分类还没有文章",
            "换个页签看看。",
            icon = Icons.Outlined.Explore,
        )
    }
}
