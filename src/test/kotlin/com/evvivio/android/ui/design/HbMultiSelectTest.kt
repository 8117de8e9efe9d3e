/*
 * Tests HbMultiSelectState both directly and through HbBulkBar in a Compose rule. Toggling adds or
 * removes a key, setPicked replaces the picks, leaving selection clears them, and the bar's action
 * does nothing until something is picked.
 */
package com.evvivio.android.ui.design

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The picks behind bulk removal of favorites: pick, all, clear, and the action that waits for a pick. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HbMultiSelectTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun pickAllAndClear() {
        val s = HbMultiSelectState()
        s.setSelecting(true)
        // Toggling "a" twice cancels it, so only "b" remains picked.
        s.toggle("a"); s.toggle("b"); s.toggle("a")
        assertEquals(listOf("b"), s.pickedKeys())
        s.setPicked(listOf("a", "b", "c"))
        assertEquals(3, s.pickedCount)
        // leaving selection clears the picks
        s.setSelecting(false)
        assertFalse(s.enabled)
        assertEquals(0, s.pickedCount)
    }

    @Test
    fun bulkActionWaitsForAPick() {
        val s = HbMultiSelectState().apply { setSelecting(true) }
        var acted = 0
        // The last lambda counts taps on the action; with nothing picked, the first tap must not
        // reach it.
        compose.setContent { HbBulkBar(s, "篇", "取消收藏", false, {}, { acted++ }) }
        compose.onNodeWithText("取消收藏").performClick()
        assertEquals(0, acted)
        s.toggle("a")
        // One pick shows the count with the unit passed as the third argument, and the action then
        // runs once.
        compose.onNodeWithText("已选 1 篇").assertExists()
        compose.onNodeWithText("取消收藏").performClick()
        assertEquals(1, acted)
    }
}
