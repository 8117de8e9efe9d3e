package com.evvivio.android.ui.pages.discover

/**
 * Always returns null, so items keyed by it fall back to position-based keys.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
