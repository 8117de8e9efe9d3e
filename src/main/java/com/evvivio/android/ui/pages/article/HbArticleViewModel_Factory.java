/*
 * Builds HbArticleViewModel instances for Dagger from one stored Provider per constructor
 * dependency, resolving none of them until get is called. get reads the repository, full-text
 * fetcher, offline saver and application context providers and passes the four values to
 * newInstance, which calls the constructor in that same order. create is a static wrapper around
 * the constructor, and newInstance can be called directly when the dependencies are already
 * resolved.
 */
package com.evvivio.android.ui.pages.article;

import android.content.Context;

import com.evvivio.android.data.offline.OfflineArticleSaver;
import com.evvivio.android.data.remote.FullTextFetcher;
import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbArticleViewModel_Factory implements Factory<HbArticleViewModel> {
  /**
   * Providers are kept unresolved, so each get asks them again; whether the same RssRepository is
   * shared between view models depends on the provider's own scoping.
   */
  private final Provider<RssRepository> rssRepositoryProvider;

  private final Provider<FullTextFetcher> fullTextFetcherProvider;

  private final Provider<OfflineArticleSaver> offlineArticleSaverProvider;

  private final Provider<Context> appContextProvider;

  public HbArticleViewModel_Factory(Provider<RssRepository> rssRepositoryProvider,
      Provider<FullTextFetcher> fullTextFetcherProvider,
      Provider<OfflineArticleSaver> offlineArticleSaverProvider,
      Provider<Context> appContextProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
    this.fullTextFetcherProvider = fullTextFetcherProvider;
    this.offlineArticleSaverProvider = offlineArticleSaverProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public HbArticleViewModel get() {
    // Arguments must follow newInstance's parameter order, which mirrors the view model
    // constructor.
    return newInstance(rssRepositoryProvider.get(), fullTextFetcherProvider.get(), offlineArticleSaverProvider.get(), appContextProvider.get());
  }

  public static HbArticleViewModel_Factory create(Provider<RssRepository> rssRepositoryProvider,
      Provider<FullTextFetcher> fullTextFetcherProvider,
      Provider<OfflineArticleSaver> offlineArticleSaverProvider,
      Provider<Context> appContextProvider) {
    return new HbArticleViewModel_Factory(rssRepositoryProvider, fullTextFetcherProvider, offlineArticleSaverProvider, appContextProvider);
  }

  public static HbArticleViewModel newInstance(RssRepository rssRepository,
      FullTextFetcher fullTextFetcher, OfflineArticleSaver offlineArticleSaver,
      Context appContext) {
    return new HbArticleViewModel(rssRepository, fullTextFetcher, offlineArticleSaver, appContext);
  }
}
