/*
 * Returns the content type the given selector assigns to the item at index.
 */
package com.evvivio.android.ui.pages.reading

private fun itemContentTypeAt(
    contentType: (Any) -> Any?,
    items: List<Any>,
    index: Int,
): Any? = contentType(items[index])
