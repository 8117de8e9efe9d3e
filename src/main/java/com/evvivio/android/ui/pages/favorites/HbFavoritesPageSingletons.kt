package com.evvivio.android.ui.pages.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbAppBarTitle

/**
 * One shared lambda instance, reused each time the app bar composes.
 */
internal object HbFavoritesPageSingletons {
  // Title content of the favorites page app bar.
  internal var appBarTitle: @Composable RowScope.() -> Unit = {
    HbAppBarTitle("\u6211\u7684\u6536\u85cf")
  }
}
