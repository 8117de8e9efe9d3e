/*
 * Private selector that gives every item a null content type.
 */
package com.evvivio.android.ui.pages.reading

private val noContentType: (Any?) -> Any? = { null }
