/*
 * Builds HbDiscoverViewModel instances for Dagger from two stored providers, one for the daily
 * selection repository and one for the read status cache. get resolves both providers on every
 * call and passes them, in that order, to newInstance, which invokes the constructor; create is a
 * static shortcut to the constructor for callers that hold only providers.
 */
package com.evvivio.android.ui.pages.discover;

import com.evvivio.android.data.repository.DailySelectionRepository;
import com.evvivio.android.data.repository.ReadStatusCacheRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbDiscoverViewModel_Factory implements Factory<HbDiscoverViewModel> {
  private final Provider<DailySelectionRepository> dailySelectionRepositoryProvider;

  private final Provider<ReadStatusCacheRepository> readStatusCacheProvider;

  public HbDiscoverViewModel_Factory(
      Provider<DailySelectionRepository> dailySelectionRepositoryProvider,
      Provider<ReadStatusCacheRepository> readStatusCacheProvider) {
    this.dailySelectionRepositoryProvider = dailySelectionRepositoryProvider;
    this.readStatusCacheProvider = readStatusCacheProvider;
  }

  @Override
  public HbDiscoverViewModel get() {
    // Both providers are read anew on each call, so reuse of the repositories across view models
    // depends on how those providers are scoped.
    return newInstance(dailySelectionRepositoryProvider.get(), readStatusCacheProvider.get());
  }

  public static HbDiscoverViewModel_Factory create(
      Provider<DailySelectionRepository> dailySelectionRepositoryProvider,
      Provider<ReadStatusCacheRepository> readStatusCacheProvider) {
    return new HbDiscoverViewModel_Factory(dailySelectionRepositoryProvider, readStatusCacheProvider);
  }

  public static HbDiscoverViewModel newInstance(DailySelectionRepository dailySelectionRepository,
      ReadStatusCacheRepository readStatusCache) {
    return new HbDiscoverViewModel(dailySelectionRepository, readStatusCache);
  }
}
