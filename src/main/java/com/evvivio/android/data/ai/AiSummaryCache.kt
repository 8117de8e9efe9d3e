/*
 * Reads cached AI summary text from private shared preferences and picks the key by app language,
 * so each article keeps one entry per language. Each entry is JSON with a timestamp and content:
 * readSummary builds the key, and read parses the entry, drops it if expired and returns the text.
 */
package com.evvivio.android.data.ai

import android.content.Context
import com.evvivio.android.utils.LocaleHelper
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * 文章「AI 摘要」结果的本地缓存,键为 `<linkMd5>-<TYPE>-<LANG>`:
 *   - 摘要类型:SUMMARIZE
 *   - 语言:CHINESE / ENGLISH(随应用语言 Locale 决定)
 * 有效期 7 天,过期自动清理。
 */
object AiSummaryCache {
    private const val PREFS_NAME = "ai_result_cache"
    private val EXPIRATION_MS = TimeUnit.DAYS.toMillis(7)

    /** 读取该文章当前语言的 AI 摘要缓存;无/过期返回 null。 */
    fun readSummary(ctx: Context, linkMd5: String): String? {
        // Any language other than "en" maps to CHINESE.
        val lang = if (LocaleHelper.getLanguage(ctx) == "en") "ENGLISH" else "CHINESE"
        return read(ctx, "$linkMd5-SUMMARIZE-$lang")
    }

    private fun read(ctx: Context, key: String): String? {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(key, null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            val ts = obj.optLong("timestamp", 0)
            // A missing or zero timestamp never expires. An entry stored 8 days ago is removed on
            // this read and yields null.
            if (ts > 0 && System.currentTimeMillis() - ts > EXPIRATION_MS) {
                prefs.edit().remove(key).apply()
                null
            } else {
                // Blank content and unparsable JSON both give null.
                obj.optString("content").ifBlank { null }
            }
        }.getOrNull()
    }
}
