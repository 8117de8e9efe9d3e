package com.evvivio.android.ui.pages.legal

/**
 * Each variant holds only its text; the type alone tells blocks apart.
 */
private sealed interface DocBlock {
    data class H(val text: String) : DocBlock
    data class P(val text: String) : DocBlock
    data class Li(val text: String) : DocBlock
}
