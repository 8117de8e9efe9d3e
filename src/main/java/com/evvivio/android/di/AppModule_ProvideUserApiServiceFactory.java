/*
 * Yields a UserApiService built by AppModule.INSTANCE.provideUserApiService from an OkHttpClient
 * that get() takes from its provider on each call. The static provide method takes a client
 * directly, and checkNotNullFromProvides turns a null module result into an exception.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.UserApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideUserApiServiceFactory implements Factory<UserApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideUserApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public UserApiService get() {
    return provideUserApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideUserApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideUserApiServiceFactory(okHttpClientProvider);
  }

  public static UserApiService provideUserApiService(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserApiService(okHttpClient));
  }
}
