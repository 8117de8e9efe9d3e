/*
 * Extracts each article's id, returned as a CharSequence, through a singleton function object.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.data.model.Article

private object ArticleIdSelector : (Article) -> CharSequence {
  override fun invoke(article: Article): CharSequence = article.id
}
