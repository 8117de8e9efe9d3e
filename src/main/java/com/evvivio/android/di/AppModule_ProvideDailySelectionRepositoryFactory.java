/*
 * Supplies DailySelectionRepository by resolving a DailySelectionApiService from a Provider and
 * passing it to AppModule.provideDailySelectionRepository.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.DailySelectionApiService;
import com.evvivio.android.data.repository.DailySelectionRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideDailySelectionRepositoryFactory implements Factory<DailySelectionRepository> {
  /**
   * Held as a Provider rather than a value, so the service is looked up lazily on each call.
   */
  private final Provider<DailySelectionApiService> apiServiceProvider;

  public AppModule_ProvideDailySelectionRepositoryFactory(
      Provider<DailySelectionApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public DailySelectionRepository get() {
    // Resolving the service inside get(), not in the constructor, defers its creation until a
    // repository is requested.
    return provideDailySelectionRepository(apiServiceProvider.get());
  }

  public static AppModule_ProvideDailySelectionRepositoryFactory create(
      Provider<DailySelectionApiService> apiServiceProvider) {
    return new AppModule_ProvideDailySelectionRepositoryFactory(apiServiceProvider);
  }

  public static DailySelectionRepository provideDailySelectionRepository(
      DailySelectionApiService apiService) {
    // checkNotNullFromProvides enforces a non-null result, failing with an exception at the point
    // of provision.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDailySelectionRepository(apiService));
  }
}
