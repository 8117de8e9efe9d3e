/*
 * Produces HomeViewModel instances for Dagger from three held providers: an RssRepository, an
 * ArticleBufferManager and a Context. Each get call reads all three once and passes them through
 * newInstance to the constructor in that order, while create and newInstance let callers build the
 * factory or a view model directly.
 */
package com.evvivio.android.ui.screens.home;

import android.content.Context;

import com.evvivio.android.data.cache.ArticleBufferManager;
import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<RssRepository> rssRepositoryProvider;

  private final Provider<ArticleBufferManager> bufferManagerProvider;

  private final Provider<Context> appContextProvider;

  public HomeViewModel_Factory(Provider<RssRepository> rssRepositoryProvider,
      Provider<ArticleBufferManager> bufferManagerProvider,
      Provider<Context> appContextProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
    this.bufferManagerProvider = bufferManagerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public HomeViewModel get() {
    return newInstance(rssRepositoryProvider.get(), bufferManagerProvider.get(), appContextProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<RssRepository> rssRepositoryProvider,
      Provider<ArticleBufferManager> bufferManagerProvider,
      Provider<Context> appContextProvider) {
    return new HomeViewModel_Factory(rssRepositoryProvider, bufferManagerProvider, appContextProvider);
  }

  /**
   * Parameter order is repository, buffer manager, then context, unlike the settings and article
   * factories where the Context comes first.
   */
  public static HomeViewModel newInstance(RssRepository rssRepository,
      ArticleBufferManager bufferManager, Context appContext) {
    return new HomeViewModel(rssRepository, bufferManager, appContext);
  }
}
