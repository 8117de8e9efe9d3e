/*
 * Maps the app between its two languages, English and Simplified Chinese, and builds contexts
 * configured for the chosen one.
 */
package com.evvivio.android.utils

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** 应用语言：只分中文（"zh"）与英文（"en"）。 */
object LocaleHelper {

    /** 当前界面语言：区域设置为英语时 "en"，其余一律 "zh"。 */
    fun getLanguage(context: Context): String {
        val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
        // Any English locale, such as en-GB, counts as "en"; every other language counts as "zh".
        return if (locale.language == "en") "en" else "zh"
    }

    /** 把 [language]（"en" 或 "zh"）设为默认语言，返回带该语言配置的 Context。 */
    fun setLocale(context: Context, language: String): Context {
        // Any value except "en" selects Simplified Chinese.
        val locale = if (language == "en") Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        // This changes the JVM-wide default locale, which formatting elsewhere in the process then
        // uses.
        Locale.setDefault(locale)
        // The configuration is copied, so the context's current Configuration object is not edited
        // in place.
        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList(locale))
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        // The caller must use the returned context to get resources in the new language.
        return context.createConfigurationContext(config)
    }
}
