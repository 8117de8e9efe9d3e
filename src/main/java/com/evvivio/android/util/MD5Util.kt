package com.evvivio.android.util

import java.security.MessageDigest

/** MD5 摘要工具：订阅源的 urlMd5、文章的 linkMd5 与已读缓存键都由它生成。 */
object MD5Util {

    /** [input] 的 UTF-8 字节的 MD5，32 位小写十六进制。 */
    fun generateMD5(input: String): String =
        MessageDigest.getInstance("MD5")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
