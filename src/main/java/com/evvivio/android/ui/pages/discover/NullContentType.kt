package com.evvivio.android.ui.pages.discover

/**
 * Always returns null, the content type of items that declare none.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
