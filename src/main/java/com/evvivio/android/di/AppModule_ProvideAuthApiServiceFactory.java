/*
 * Supplies AuthApiService by passing an OkHttpClient obtained from a Provider into
 * AppModule.provideAuthApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.AuthApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideAuthApiServiceFactory implements Factory<AuthApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideAuthApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public AuthApiService get() {
    // No caching happens here: each get() asks the client Provider again and calls AppModule
    // again, unless scoping is applied to this factory where it is used.
    return provideAuthApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideAuthApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideAuthApiServiceFactory(okHttpClientProvider);
  }

  public static AuthApiService provideAuthApiService(OkHttpClient okHttpClient) {
    // A null return from AppModule is turned into an exception instead of being handed to callers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthApiService(okHttpClient));
  }
}
