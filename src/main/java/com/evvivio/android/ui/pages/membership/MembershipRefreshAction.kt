/*
 * Turns the held view model's refresh call into a plain no-argument function object.
 */
package com.evvivio.android.ui.pages.membership

/** 刷新按钮：调用 [HbMembershipViewModel.refresh]。 */
private class MembershipRefreshAction(
    private val viewModel: HbMembershipViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
