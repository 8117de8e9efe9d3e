/*
 * Counts down once per second after the returned start function sets a flag. The effect keyed on
 * that flag runs the loop and clears the flag at zero.
 */
package com.evvivio.android.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * 카운트다운 (기본 60초).
 *
 * 시작 동작 시 [seconds]초부터 1초마다 줄어드는 남은 시간과 시작 함수를 돌려줍니다.
 */
@Composable
fun rememberCountdown(seconds: Int = 60): Pair<Int, () -> Unit> {
    val remain = remember { mutableStateOf(0) }
    val started = remember { mutableStateOf(false) }
    // Calling start mid-run changes nothing, since the key is already true; with seconds=3 the
    // value goes 3, 2, 1, 0.
    LaunchedEffect(started.value) {
        if (started.value) {
            remain.value = seconds
            while (remain.value > 0) { delay(1000); remain.value -= 1 }
            started.value = false
        }
    }
    val start = remember { { started.value = true } }
    return remain.value to start
}
