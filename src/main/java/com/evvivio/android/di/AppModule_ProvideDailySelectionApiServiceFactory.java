/*
 * Supplies DailySelectionApiService by handing an OkHttpClient from a Provider to
 * AppModule.provideDailySelectionApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.DailySelectionApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideDailySelectionApiServiceFactory implements Factory<DailySelectionApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideDailySelectionApiServiceFactory(
      Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public DailySelectionApiService get() {
    // The client Provider is consulted on each get(); this class keeps no instance of its own, so
    // reuse depends on scoping applied where the Provider is built.
    return provideDailySelectionApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideDailySelectionApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideDailySelectionApiServiceFactory(okHttpClientProvider);
  }

  public static DailySelectionApiService provideDailySelectionApiService(OkHttpClient okHttpClient) {
    // Throws rather than returning null if the module method yields null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDailySelectionApiService(okHttpClient));
  }
}
