/*
 * Builds HbFeedAddViewModel instances for Dagger from four stored providers: the RSS service, the
 * RSS repository, the RSS API service and the article buffer manager. get resolves all four on
 * every call and passes them to newInstance in that order, which invokes the constructor with the
 * same parameter order. create is a static shortcut to the constructor, and newInstance serves
 * callers that already hold the dependencies.
 */
package com.evvivio.android.ui.pages.feedadd;

import com.evvivio.android.data.cache.ArticleBufferManager;
import com.evvivio.android.data.remote.RssApiService;
import com.evvivio.android.data.remote.RssService;
import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbFeedAddViewModel_Factory implements Factory<HbFeedAddViewModel> {
  /**
   * Providers are kept unresolved, so nothing is fetched until get runs and each get asks them
   * again.
   */
  private final Provider<RssService> rssServiceProvider;

  private final Provider<RssRepository> rssRepositoryProvider;

  private final Provider<RssApiService> rssApiServiceProvider;

  private final Provider<ArticleBufferManager> bufferManagerProvider;

  public HbFeedAddViewModel_Factory(Provider<RssService> rssServiceProvider,
      Provider<RssRepository> rssRepositoryProvider, Provider<RssApiService> rssApiServiceProvider,
      Provider<ArticleBufferManager> bufferManagerProvider) {
    this.rssServiceProvider = rssServiceProvider;
    this.rssRepositoryProvider = rssRepositoryProvider;
    this.rssApiServiceProvider = rssApiServiceProvider;
    this.bufferManagerProvider = bufferManagerProvider;
  }

  @Override
  public HbFeedAddViewModel get() {
    // The argument order must match newInstance; RssService and RssApiService are different types,
    // so a swap would fail to compile rather than pass the wrong object.
    return newInstance(rssServiceProvider.get(), rssRepositoryProvider.get(), rssApiServiceProvider.get(), bufferManagerProvider.get());
  }

  public static HbFeedAddViewModel_Factory create(Provider<RssService> rssServiceProvider,
      Provider<RssRepository> rssRepositoryProvider,
      Provider<RssApiService> rssApiServiceProvider,
      Provider<ArticleBufferManager> bufferManagerProvider) {
    return new HbFeedAddViewModel_Factory(rssServiceProvider, rssRepositoryProvider, rssApiServiceProvider, bufferManagerProvider);
  }

  public static HbFeedAddViewModel newInstance(RssService rssService,
      RssRepository rssRepository, RssApiService rssApiService, ArticleBufferManager bufferManager) {
    return new HbFeedAddViewModel(rssService, rssRepository, rssApiService, bufferManager);
  }
}
