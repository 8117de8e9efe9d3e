/*
 * Supplies a ReadingApiService by taking an OkHttpClient from its provider on each get() and
 * passing it to AppModule.INSTANCE.provideReadingApiService. The create method wraps a client
 * provider in a new factory, and the static provide method can be called directly with a client
 * that is already built.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.ReadingApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideReadingApiServiceFactory implements Factory<ReadingApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideReadingApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ReadingApiService get() {
    return provideReadingApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideReadingApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideReadingApiServiceFactory(okHttpClientProvider);
  }

  public static ReadingApiService provideReadingApiService(OkHttpClient okHttpClient) {
    // checkNotNullFromProvides throws if the module method returns null, so a null service is
    // never handed on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReadingApiService(okHttpClient));
  }
}
