/*
 * Reads one press-and-drag gesture and reports each pointer position as a share of the element's
 * width; x=150 on a width of 300 gives 0.5, and x=-20 clamps to 0.
 */
package com.evvivio.android.ui.pages.article

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 点一下 / 按住拖动跳转播放位置：按下时 onScrub(true)，按下与移动时按横向位置写比例（0..1），
 * 松手时 onScrub(false)。
 */
internal suspend fun AwaitPointerEventScope.awaitSeekGesture(
    onScrub: (Boolean) -> Unit,
    onScrubFraction: (Float) -> Unit
) {
    val down = awaitFirstDown()
    onScrub(true)
    onScrubFraction((down.position.x / size.width).coerceIn(0f, 1f))
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // Only the first change is followed, and its release or absence ends the loop.
        if (change == null || !change.pressed) break
        onScrubFraction((change.position.x / size.width).coerceIn(0f, 1f))
        change.consume()
    }
    onScrub(false)
}
