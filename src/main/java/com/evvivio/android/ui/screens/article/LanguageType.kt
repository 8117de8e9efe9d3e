/*
 * Two-value enum naming the article language: Chinese or English.
 */
package com.evvivio.android.ui.screens.article

// 语言类型
enum class LanguageType {
    CHINESE, ENGLISH
}
