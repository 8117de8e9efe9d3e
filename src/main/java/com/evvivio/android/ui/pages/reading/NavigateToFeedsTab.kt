/*
 * Packages the three steps as a no-argument callback that can be passed wherever a click handler
 * is expected. The drawer and the overlay are cleared before navigation is requested, in that
 * order.
 */
package com.evvivio.android.ui.pages.reading

import androidx.navigation.NavController
import com.evvivio.android.ui.nav.HbTab
import com.evvivio.android.ui.nav.navigateToTab
import com.evvivio.android.ui.screens.home.HomeViewModel

/**
 * 关闭抽屉、收起浮层，再跳转到订阅 Tab。
 */
internal class NavigateToFeedsTab(
  private val viewModel: HomeViewModel,
  private val onOverlayChange: (Boolean) -> Unit,
  private val navController: NavController,
) : () -> Unit {
  override fun invoke() {
    viewModel.setDrawerOpen(false)
    onOverlayChange(false)
    navController.navigateToTab(HbTab.Feeds)
  }
}
