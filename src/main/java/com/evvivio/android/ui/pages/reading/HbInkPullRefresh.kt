/*
 * Wraps content in a pull-to-refresh container that pushes the content down by up to PullBandMax
 * and draws a row of seven dots above it. When a pull is released, requestManualRefresh sets the
 * Hold phase and calls onRefresh. A long-lived effect then waits for the caller's refreshing flag
 * to turn on and then off, plays the settle animation, and resets the phase to Idle. Both visual()
 * and settling() feed bandProgress, so the content shift and the indicator offset always move
 * together. HbPullableState supplies a scrollable column for pages whose own content does not
 * scroll.
 */
package com.evvivio.android.ui.pages.reading

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evvivio.android.ui.design.Hb
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

// 墨点下拉刷新。指示器 = 7 枚墨点：拉动时自第一枚顺序点亮、加粗、变墨；
// 刷新中转"潮"——墨点沿波起伏；完成时先收拢为线，再收为一道短墨标后淡出。
//
// 等待刷新最长 PULL_HOLD_MS、最短停留 PULL_MIN_MS，取值见下方常量。

private const val DOT_COUNT = 7

private const val PULL_MIN_MS = 450L
private const val PULL_HOLD_MS = 1500L
/**
 * Width of each dot's lighting span, as a fraction of litProgress; the dots' start points are
 * spread over the remaining 0.88.
 */
private const val LIT_WINDOW = 0.12f
private const val SETTLE_MS = 620
private val PullBandMax = 64.dp
/**
 * DotBase and DotPeak are diameters; drawInkDots halves them to get radii.
 */
private val DotBase = 3.4.dp
private val DotPeak = 6.dp
private val DotGap = 11.dp
private val TideLineWidth = 2.dp
private val TideMarkWidth = 18.dp

/** 下拉手势的三段相位 */
private enum class PullPhase { Idle, Hold, Settle }

/** 墨点下拉刷新容器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HbPullRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val refreshState = rememberPullToRefreshState()
    val view = LocalView.current
    val density = LocalDensity.current
    val bandMaxPx = with(density) { PullBandMax.toPx() }
    // Written both by requestManualRefresh and by the phase effect; Hold drives PullToRefreshBox's
    // isRefreshing instead of the caller's flag.
    var pullPhase by remember { mutableStateOf(PullPhase.Idle) }
    val settleAnimatable = remember { Animatable(0f) }
    // The effect is keyed on Unit and never restarts, so it reads refreshing through this holder
    // to see the latest value.
    val currentRefreshing by rememberUpdatedState(refreshing)

    // 阶段状态机：进 Hold 后等待刷新开始并结束（最长 PULL_HOLD_MS），至少停留
    // PULL_MIN_MS，然后进入 Settle 播放收束动画，最后复位。
    LaunchedEffect(Unit) {
        snapshotFlow { pullPhase }.collect { phase ->
            if (phase != PullPhase.Hold) return@collect
            // If refreshing never turns true, or never turns false again, withTimeoutOrNull gives
            // up after PULL_HOLD_MS and the settle still runs.
            val holding = System.currentTimeMillis()
            try {
                withTimeoutOrNull(PULL_HOLD_MS) {
                    snapshotFlow { currentRefreshing }.first { running -> running }
                    snapshotFlow { currentRefreshing }.first { running -> !running }
                }
                val elapsed = System.currentTimeMillis() - holding
                // If a refresh finishes 200 ms after release, this waits a further 250 ms, so Hold
                // lasts at least 450 ms.
                if (elapsed < PULL_MIN_MS) delay(PULL_MIN_MS - elapsed)
                pullPhase = PullPhase.Settle
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // settleAnimatable runs linearly from 0 to 1 over 620 ms; bandProgress and
                // drawInkDots split this range into segments.
                settleAnimatable.animateTo(1f, tween(SETTLE_MS, easing = LinearEasing))
            } finally {
                // 无论正常结束还是被取消都复位；若阶段已重新进入 Hold 则保留。
                settleAnimatable.snapTo(0f)
                if (pullPhase != PullPhase.Hold) pullPhase = PullPhase.Idle
            }
        }
    }

    // Setting Hold before calling onRefresh makes isRefreshing true in the same frame as the
    // release. remember(onRefresh) keeps the lambda stable until onRefresh changes.
    val requestManualRefresh = remember(onRefresh) {
        {
            pullPhase = PullPhase.Hold
            onRefresh()
        }
    }

    // 指示器进度：刷新中与收束中恒为满，空闲时跟随下拉距离。
    fun visual(): Float = when (pullPhase) {
        PullPhase.Hold, PullPhase.Settle -> 1f
        // distanceFraction can exceed 1 during an overpull, so it is clamped.
        PullPhase.Idle -> refreshState.distanceFraction.coerceIn(0f, 1f)
    }

    fun settling(): Float = if (pullPhase == PullPhase.Settle) settleAnimatable.value else 0f

    // isRefreshing follows only Hold, so during Settle the band position comes from
    // settleAnimatable alone.
    PullToRefreshBox(
        isRefreshing = pullPhase == PullPhase.Hold,
        onRefresh = requestManualRefresh,
        modifier = modifier.clipToBounds(),
        state = refreshState,
        indicator = {
            HbInkDotsIndicator(
                progress = ::visual,
                phase = pullPhase,
                settle = { settleAnimatable.value },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        // 指示器随带区下移，位于带区 18%–63% 处，上移 13dp 使 26dp 高的画布居中。
                        val bandProgress = bandProgress(visual(), settling())
                        // At bandProgress 0, y is 0.18×64 − 13 = −1.48 dp. At 1, y is 0.63×64 − 13
                        // = 27.32 dp.
                        IntOffset(
                            x = 0,
                            y = (bandMaxPx * (0.18f + 0.45f * bandProgress) - 13.dp.toPx()).roundToInt(),
                        )
                    },
            )
        },
    ) {
        // 内容下沉量 = bandMaxPx × bandProgress，与指示器同步。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = bandMaxPx * bandProgress(visual(), settling()) },
        ) {
            content()
        }
    }
}

/**
 * During Settle the band stays fully open until settle reaches 0.62, then eases shut. At settle
 * 0.81, (0.19/0.38) = 0.5, and smoothStep gives 0.5, so the band is half open. At settle 0 this
 * falls to the pull branch, where visual() is 1, so the band stays fully open.
 */
private fun bandProgress(
    progress: Float,
    settling: Float,
): Float = if (settling > 0f) {
    1f - smoothStep(((settling - 0.62f) / 0.38f).coerceIn(0f, 1f))
} else {
    // The 0.7 exponent opens the band faster early in the pull: a pull at 0.5 opens about 0.62 of
    // the band.
    progress.coerceIn(0f, 1f).pow(0.7f)
}

/**
 * Hermite ease 3x² − 2x³: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
 */
private fun smoothStep(value: Float): Float {
    val x = value.coerceIn(0f, 1f)
    return x * x * (3f - 2f * x)
}

@Composable
private fun HbInkDotsIndicator(
    progress: () -> Float,
    phase: PullPhase,
    settle: () -> Float,
    modifier: Modifier = Modifier,
) {
    // The transition loops every 1400 ms regardless of phase; its value is only used while in
    // Hold.
    val tide = rememberInfiniteTransition(label = "tide")
    val tidePhase by tide.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "tidePhase",
    )
    val view = LocalView.current
    // 拉满（≥0.995）时触感一次；distinctUntilChanged 防止重复触发。
    LaunchedEffect(Unit) {
        // The check fires on both crossings, but only the rise triggers haptics. The value drops
        // back when Idle resets progress, which re-arms the next pull.
        snapshotFlow { progress() >= 0.995f }
            .distinctUntilChanged()
            .collect { if (it) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
    }
    val accent = Hb.colors.accent
    val inkDot = Hb.colors.ink3
    // The row spans 6 × 11 = 66 dp between outer centers, plus a 3 dp peak radius on each side,
    // inside the 96 dp width.
    Canvas(modifier = modifier.size(96.dp, 26.dp)) {
        val p = progress().coerceIn(0f, 1.0f)
        val settleValue = if (phase == PullPhase.Settle) settle() else 0f
        // The row fades in over the first 16% of a pull; at p = 0.08 it is at half strength.
        val startFade = (p / 0.16f).coerceIn(0f, 1f)
        val tideAmp = if (phase == PullPhase.Hold) 1f else 0f
        val tP = if (tideAmp > 0f) tidePhase else 0f
        drawInkDots(p, startFade, tP, tideAmp, settleValue, accent, inkDot)
    }
}

private fun DrawScope.drawInkDots(
    progress: Float,
    appear: Float,
    tidePhase: Float,
    tideAmp: Float,
    settle: Float,
    accent: Color,
    inkDot: Color,
) {
    // Nothing is drawn until progress passes about 0.0016.
    if (appear <= 0.01f) return
    val cx = size.width / 2f
    val cy = size.height / 2f
    val gap = DotGap.toPx()
    val half = gap * (DOT_COUNT - 1) / 2f
    val dotBase = DotBase.toPx() / 2f
    val dotPeak = DotPeak.toPx() / 2f
    // 幂曲线 p^1.2：拉到满时七枚才全亮。
    val litProgress = progress.coerceIn(0f, 1f).pow(1.2f)
    // 接近拉满（p ≥ 0.94）时显出底线。
    val tail = ((progress - 0.94f) / 0.06f).coerceIn(0f, 1f)
    // 收束分段：settle 0–0.32 线收拢、墨点聚向中心；0.32–0.62 墨点淡出、墨标展开；
    // 0.62 之后整体淡出。
    val lineCollapse = (settle / 0.32f).coerceIn(0f, 1f)
    val dotCollapse = ((settle - 0.32f) / 0.3f).coerceIn(0f, 1f)
    val fade = appear * (1f - ((settle - 0.62f) / 0.38f).coerceIn(0f, 1f))

    // Outside Settle, the line shows fully in Hold and otherwise follows tail.
    val lineAlpha = if (settle > 0f) (1f - lineCollapse) * fade else max(tail, tideAmp) * appear
    if (lineAlpha > 0.02f) {
        val lineHalf = (1f - lineCollapse) * half
        drawLine(
            color = accent,
            start = Offset(cx - lineHalf, cy),
            end = Offset(cx + lineHalf, cy),
            strokeWidth = TideLineWidth.toPx(),
            cap = StrokeCap.Round,
            alpha = lineAlpha,
        )
    }

    val dotAlpha = fade * (1f - dotCollapse)
    if (dotAlpha > 0.02f) {
        for (i in 0 until DOT_COUNT) {
            val t = i / (DOT_COUNT - 1f)
            // 每枚墨点在各自的 LIT_WINDOW 区间内点亮。
            val lit = ((litProgress - (1f - LIT_WINDOW) * t) / LIT_WINDOW).coerceIn(0f, 1f)
            var x = cx - half + i * gap
            // sin(π·lit) peaks when lit is 0.5 and returns to zero at lit 1, so each dot swells
            // while lighting, then returns to base size.
            var radius = dotBase + (dotPeak - dotBase) * sin(PI.toFloat() * lit)
            var alpha = 0.66f * lit + 0.34f
            var color = lerp(inkDot, accent, lit)
            var y: Float
            if (tideAmp > 0f) {
                // 潮：沿列传播的正弦波，决定大小、透明度与上浮。
                val wave = (sin((tidePhase - t) * (2 * PI).toFloat()) + 1f) / 2f
                radius = (0.75f * wave + 0.55f) * dotBase
                color = accent
                alpha = wave * 0.65f + 0.35f
                // The lift adds 1.5 raw pixels, not dp, to dotBase.
                y = cy - (dotBase + 1.5f) * wave
            } else {
                y = cy
            }
            // Dots slide to the center and grow to dotPeak, following smoothStep of lineCollapse.
            if (lineCollapse > 0f) {
                val s = smoothStep(lineCollapse)
                x += (cx - x) * s
                y += (cy - y) * s
                radius += (dotPeak - radius) * s
                color = accent
            }
            drawCircle(
                color = color,
                radius = radius,
                center = Offset(x, y),
                alpha = alpha * dotAlpha,
            )
        }
    }

    val markAlpha = fade * dotCollapse
    if (markAlpha > 0.02f) {
        // The short mark grows from zero to 18 dp as the dots fade out, then fades with everything
        // else after settle reaches 0.62.
        val markHalf = TideMarkWidth.toPx() * dotCollapse / 2f
        drawLine(
            color = accent,
            start = Offset(cx - markHalf, cy),
            end = Offset(cx + markHalf, cy),
            strokeWidth = TideLineWidth.toPx(),
            cap = StrokeCap.Round,
            alpha = markAlpha,
        )
    }
}

// 全尺寸、可纵向滚动的列容器。
@Composable
fun HbPullableState(
    content: @Composable () -> Unit,
) {
    // Content that does not scroll on its own gets a vertical scroll here, which PullToRefreshBox
    // needs in order to receive drag deltas through nested scrolling.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        content()
    }
}
