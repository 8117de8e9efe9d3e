/*
 * Picks an image address from an upload response map: first a known key in listed order, then any
 * value containing a slash or starting with http, then a 32-character value of digits or a to f.
 */
package com.evvivio.android.data.repository

/** 图片接口返回字段名可能不同：按优先级取第一个看起来像 URL 的字段。 */
private val URL_KEYS = listOf("url", "fileUrl", "imageUrl", "avatarUrl", "path", "filePath")

internal fun pickImageUrl(data: Map<String, String>?): String? {
    if (data.isNullOrEmpty()) return null
    // Keys match ignoring case, and blank values fall through to the next key.
    URL_KEYS.forEach { key ->
        data.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
            ?.takeIf { it.isNotBlank() }?.let { return it }
    }
    // 兜底：取第一个看起来像路径/URL 的值
    data.values.firstOrNull { it.contains("/") || it.startsWith("http", true) }
        ?.takeIf { it.isNotBlank() }?.let { return it }
    // 最后：值像 MD5 时，用 view/md5 拼一个相对地址
    data.values.firstOrNull { it.length == 32 && it.all { c -> c.isDigit() || c in 'a'..'f' } }?.let {
        return "/api/v1/images/view/md5/$it"
    }
    return null
}
