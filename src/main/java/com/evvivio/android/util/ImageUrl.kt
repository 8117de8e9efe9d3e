/*
 * Turns image paths from the server into URLs that can be loaded. Null or blank gives an empty
 * string.
 */
package com.evvivio.android.util

/** 后端地址；服务端返回的相对图片路径（如 `/api/v1/images/view/md5/…`）以它为基准。 */
private const val API_BASE_URL = "https://reader.example/"

/**
 * 把服务端图片地址转成可加载的完整 URL：绝对地址原样返回，相对路径拼到 [API_BASE_URL] 上；
 * 空值返回空串。
 */
fun resolveImageUrl(url: String?): String {
    val raw = url?.trim().orEmpty()
    return when {
        raw.isEmpty() -> ""
        // Absolute http and https URLs are returned as they are, whatever their case.
        raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true) -> raw
        raw.startsWith("//") -> "https:$raw"
        else -> API_BASE_URL + raw.removePrefix("/")
    }
}
