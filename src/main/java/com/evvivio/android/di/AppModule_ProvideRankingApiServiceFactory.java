/*
 * Supplies RankingApiService by handing an OkHttpClient from a Provider to
 * AppModule.provideRankingApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.RankingApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideRankingApiServiceFactory implements Factory<RankingApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideRankingApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public RankingApiService get() {
    // The client is fetched and the module method invoked anew on every get(); no result is kept
    // here.
    return provideRankingApiService(okHttpClientProvider.get());
  }

  /**
   * Static constructor wrapper taking the client Provider.
   */
  public static AppModule_ProvideRankingApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideRankingApiServiceFactory(okHttpClientProvider);
  }

  public static RankingApiService provideRankingApiService(OkHttpClient okHttpClient) {
    // checkNotNullFromProvides guarantees callers never receive null, throwing instead.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRankingApiService(okHttpClient));
  }
}
