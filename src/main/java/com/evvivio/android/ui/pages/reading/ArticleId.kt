/*
 * Holds a private selector that keys each article by its id.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.data.model.Article

private val articleId: (Article) -> Any = { it.id }
