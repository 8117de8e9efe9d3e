package com.evvivio.android.ui.pages.article

import android.widget.VideoView

/** Stops playback of the given video view. */
internal val HbInlinePlayerStopPlayback: (VideoView) -> Unit = { it.stopPlayback() }
