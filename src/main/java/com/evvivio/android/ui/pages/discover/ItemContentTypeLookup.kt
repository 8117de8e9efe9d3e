/*
 * Adapts a per-item content type function into an index lookup by reading items[index] on every
 * call.
 */
package com.evvivio.android.ui.pages.discover

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
