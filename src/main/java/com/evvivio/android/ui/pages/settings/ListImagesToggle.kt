/*
 * Callback for the list-images switch that keeps Compose state and the stored showListImages
 * preference equal to the last value passed.
 */
package com.evvivio.android.ui.pages.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvivio.android.data.prefs.HbSettings

internal class ListImagesToggle(
    private val context: Context,
    private val listImages: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        listImages.value = enabled
        HbSettings.setShowListImages(context, enabled)
    }
}
