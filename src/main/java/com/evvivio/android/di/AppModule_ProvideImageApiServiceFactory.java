/*
 * Supplies ImageApiService by passing an OkHttpClient resolved from a Provider to
 * AppModule.provideImageApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.ImageApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideImageApiServiceFactory implements Factory<ImageApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideImageApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ImageApiService get() {
    // Each call resolves the client and invokes the module method again; this class holds no
    // cached service.
    return provideImageApiService(okHttpClientProvider.get());
  }

  /**
   * Static entry point that wraps the client Provider in a new factory.
   */
  public static AppModule_ProvideImageApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideImageApiServiceFactory(okHttpClientProvider);
  }

  public static ImageApiService provideImageApiService(OkHttpClient okHttpClient) {
    // A null result from AppModule triggers an exception instead of propagating.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideImageApiService(okHttpClient));
  }
}
