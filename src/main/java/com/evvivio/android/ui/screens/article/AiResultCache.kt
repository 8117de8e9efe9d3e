/*
 * Holds stored AI output with completion flag, timestamp and language.
 */
package com.evvivio.android.ui.screens.article

data class AiResultCache(
    val content: String,
    val isCompleted: Boolean,
    val timestamp: Long,
    val language: LanguageType
)
