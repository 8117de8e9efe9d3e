/*
 * Downloads a web page and returns its HTML as a decoded string, or null on any failure. `fetch`
 * runs on the IO dispatcher and sends a browser-like request through a private client. It rejects
 * unsuccessful responses and content types that do not mention html, then reads at most
 * `MAX_BYTES` of the body. The bytes go to `detectCharset`, which tries the Content-Type header
 * first, then the first 2048 bytes of the page, and falls back to UTF-8.
 */
package com.evvivio.android.data.remote

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

/**
 * 网页全文抓取器：直接拉取原文 HTML 并按探测到的编码解码为字符串。
 */
@Singleton
class FullTextFetcher @Inject constructor(
    okHttpClient: OkHttpClient
) {
    /**
     * Built from the injected client with `newBuilder`, so only this fetcher gets the 15 s connect
     * and 20 s read timeouts, and the shared client keeps its own settings.
     */
    private val client = okHttpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** 拉取并解码原文 HTML 字符串；仅处理 text/html（或未知 content-type）；失败返回 null。 */
    suspend fun fetch(url: String): String? = withContext(Dispatchers.IO) {
        // A blank URL, or one not starting with "http" (this covers both http and https), returns
        // null before any network work.
        if (url.isBlank() || !url.startsWith("http")) return@withContext null
        // Any exception inside, such as a malformed URL, a timeout, an I/O error or a failed
        // decode, becomes null through `getOrNull`.
        runCatching {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", BROWSER_UA)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // 拒绝明显非 HTML（图片/视频/PDF 等）
                val contentType = response.header("Content-Type")
                // A missing or blank header is let through. "text/html; charset=gbk" passes, while
                // "image/png" returns null.
                if (!contentType.isNullOrBlank() && !contentType.contains("html", ignoreCase = true)) {
                    return@use null
                }
                val body = response.body ?: return@use null
                // 有界读取，避免极端大页面撑爆内存
                val buffer = Buffer()
                val source = body.source()
                var total = 0L
                // Each read asks only for the remaining budget `MAX_BYTES - total`, so `total`
                // never exceeds 2 MiB. A larger page is cut off rather than rejected.
                while (total < MAX_BYTES) {
                    val read = source.read(buffer, MAX_BYTES - total)
                    if (read == -1L) break
                    total += read
                }
                val bytes = buffer.readByteArray()
                val charset = detectCharset(contentType, bytes)
                String(bytes, charset)
            }
        }.getOrNull()
    }

    /** 从 Content-Type 请求头或 HTML meta 标签探测编码，回退 UTF-8。 */
    private fun detectCharset(contentType: String?, bytes: ByteArray): Charset {
        // The header charset takes priority over a meta tag. An unknown name such as `charset=foo`
        // makes `forName` throw; `runCatching` swallows that and the search moves on to the next
        // source.
        CHARSET_RE.find(contentType ?: "")?.let { m ->
            runCatching { return Charset.forName(m.groupValues[1]) }
        }
        // ISO-8859-1 maps every byte to exactly one char, so an ASCII `charset=` marker is
        // readable whatever the page's real encoding is.
        val head = String(bytes, 0, minOf(bytes.size, 2048), Charsets.ISO_8859_1)
        CHARSET_RE.find(head)?.let { m ->
            runCatching { return Charset.forName(m.groupValues[1]) }
        }
        return Charsets.UTF_8
    }

    private companion object {
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        const val MAX_BYTES = 2L * 1024 * 1024        // 2MB 上限
        const val BROWSER_UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/120.0.0.0 Safari/537.36"
        // "charset=utf-8" / charset=gbk 等
        val CHARSET_RE = Regex("""charset\s*=\s*[\"']?([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)
    }
}
