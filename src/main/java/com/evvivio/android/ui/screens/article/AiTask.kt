/*
 * Lists the two AI actions: summarizing and translating.
 */
package com.evvivio.android.ui.screens.article

enum class AiTask {
    SUMMARIZE,
    TRANSLATE
}
