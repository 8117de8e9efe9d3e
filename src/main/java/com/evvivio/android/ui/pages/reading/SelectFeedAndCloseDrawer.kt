/*
 * The feed id is passed to selectFeed unchanged, null included. Selection happens before the
 * drawer closes.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.ui.screens.home.HomeViewModel

/** 抽屉选源：选中订阅源并关闭抽屉。 */
internal class SelectFeedAndCloseDrawer(
  private val viewModel: HomeViewModel,
) : (String?) -> Unit {
  override fun invoke(feedId: String?) {
    viewModel.selectFeed(feedId)
    viewModel.setDrawerOpen(false)
  }
}
