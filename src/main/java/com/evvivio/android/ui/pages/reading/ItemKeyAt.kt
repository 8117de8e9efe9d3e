/*
 * Returns the key the given selector produces for the item at index.
 */
package com.evvivio.android.ui.pages.reading

private fun itemKeyAt(
    key: (Any) -> Any,
    items: List<Any>,
    index: Int,
): Any = key(items[index])
