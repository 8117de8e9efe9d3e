package com.evvivio.android.ui.pages.reading

/** 下拉手势的三段相位 */
private enum class PullPhase { Idle, Hold, Settle }
