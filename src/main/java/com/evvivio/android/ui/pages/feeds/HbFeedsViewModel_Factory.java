/*
 * Builds an HbFeedsViewModel for Dagger from an RssRepository provider. Each get() asks the
 * provider for a repository and passes it to newInstance, which calls the view model constructor.
 */
package com.evvivio.android.ui.pages.feeds;

import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbFeedsViewModel_Factory implements Factory<HbFeedsViewModel> {
  private final Provider<RssRepository> rssRepositoryProvider;

  public HbFeedsViewModel_Factory(Provider<RssRepository> rssRepositoryProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  @Override
  public HbFeedsViewModel get() {
    // Each call constructs a new view model; whether the repository instance is shared depends on
    // what the provider returns.
    return newInstance(rssRepositoryProvider.get());
  }

  public static HbFeedsViewModel_Factory create(Provider<RssRepository> rssRepositoryProvider) {
    return new HbFeedsViewModel_Factory(rssRepositoryProvider);
  }

  public static HbFeedsViewModel newInstance(RssRepository rssRepository) {
    return new HbFeedsViewModel(rssRepository);
  }
}
