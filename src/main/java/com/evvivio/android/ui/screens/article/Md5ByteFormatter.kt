/*
 * Formats a byte as two lowercase hex digits, so 10 gives 0a and -1 gives ff.
 */
package com.evvivio.android.ui.screens.article

internal val Md5ByteFormatter: (Byte) -> CharSequence = {
    "%02x".format(it)
}
