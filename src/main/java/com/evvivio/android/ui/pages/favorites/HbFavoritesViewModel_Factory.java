/*
 * Builds HbFavoritesViewModel instances for Dagger from a single RssRepository provider: get
 * resolves the provider each time it is called and passes the result to newInstance, which runs
 * the constructor; create wraps the constructor.
 */
package com.evvivio.android.ui.pages.favorites;

import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbFavoritesViewModel_Factory implements Factory<HbFavoritesViewModel> {
  private final Provider<RssRepository> rssRepositoryProvider;

  public HbFavoritesViewModel_Factory(Provider<RssRepository> rssRepositoryProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  @Override
  public HbFavoritesViewModel get() {
    // A fresh provider lookup on each call; this factory caches no view model or repository.
    return newInstance(rssRepositoryProvider.get());
  }

  public static HbFavoritesViewModel_Factory create(
      Provider<RssRepository> rssRepositoryProvider) {
    return new HbFavoritesViewModel_Factory(rssRepositoryProvider);
  }

  public static HbFavoritesViewModel newInstance(RssRepository rssRepository) {
    return new HbFavoritesViewModel(rssRepository);
  }
}
