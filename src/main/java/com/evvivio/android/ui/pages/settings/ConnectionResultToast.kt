/*
 * Adapts a String callback into a toast, showing the message text unchanged.
 */
package com.evvivio.android.ui.pages.settings

import com.evvivio.android.ui.design.HbToastState

/** Relays a message to [toast]. */
internal class ConnectionResultToast(
    private val toast: HbToastState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        toast.show(message)
    }
}
