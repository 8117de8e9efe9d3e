/*
 * Wraps an optional back callback as a plain function object.
 */
package com.evvivio.android.ui.pages.membership

/** 返回键：有回调则回退，否则不执行。 */
private class MembershipBackAction(
    private val onBack: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        onBack?.invoke()
    }
}
