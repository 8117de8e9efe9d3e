package com.evvivio.android.ui.pages.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The code link of register / reset: which states take a tap, and the 60s wait after a send. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HbCodeCountdownTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun tapsOnlyWhenIdleAndWaitsAfterASend() {
        var sending by mutableStateOf(false)
        var tick by mutableIntStateOf(0)
        var sends = 0
        compose.setContent { HbCodeCountdown(sending, tick, enabled = false, onSend = { sends++ }) }
        // not enabled (fields missing): still reported, so the form can say what is missing
        compose.onNodeWithText("获取验证码").performClick()
        assertEquals(1, sends)
        sending = true
        compose.onNodeWithText("发送中…").performClick()
        sending = false
        tick = 1
        compose.onNodeWithText("60s 后重发").performClick()
        assertEquals(1, sends)
        compose.mainClock.advanceTimeBy(60_000)
        compose.onNodeWithText("获取验证码").performClick()
        assertEquals(2, sends)
    }
}
