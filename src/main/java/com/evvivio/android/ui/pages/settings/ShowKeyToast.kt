package com.evvivio.android.ui.pages.settings

import com.evvivio.android.ui.design.HbToastState
import kotlin.jvm.internal.Lambda

/** Relays a message to [toast]. */
internal class ShowKeyToast(
    private val toast: HbToastState,
) : (String) -> Unit, Lambda<Unit>(1) {
    /**
     * The message is shown unchanged, and the caller chooses the wording.
     */
    override fun invoke(message: String) {
        toast.show(message)
    }
}
