package com.evvivio.android.ui.design

/** 버튼 스타일. */
enum class HbBtnVariant {
    /**
     * Entry order sets ordinal values; reordering shifts any ordinal-based use.
     */
    Ink,        // 주요 행동
    InkSm,      // 좁은 공간의 주요 행동
    Line,       // 보조 행동
    Quiet,      // 덜 눈에 띄는 행동
    Sm,         // 작은 보조
    Danger,     // 위험한 행동
    LineSm,
    Ghost,      // 바탕도 테두리도 없는 보조 행동
}
