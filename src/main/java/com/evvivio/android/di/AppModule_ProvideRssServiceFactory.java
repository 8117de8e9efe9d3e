/*
 * Yields an RssService built by AppModule.INSTANCE.provideRssService from an OkHttpClient taken
 * from the client provider each time get() runs. The static provide method accepts a client
 * directly, and a null result from the module causes an exception instead of a null return.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.RssService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideRssServiceFactory implements Factory<RssService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideRssServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public RssService get() {
    return provideRssService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideRssServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideRssServiceFactory(okHttpClientProvider);
  }

  public static RssService provideRssService(OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRssService(okHttpClient));
  }
}
