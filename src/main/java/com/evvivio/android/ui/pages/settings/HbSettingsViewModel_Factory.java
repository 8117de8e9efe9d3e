/*
 * Produces HbSettingsViewModel instances for Dagger from three held providers: an Android Context,
 * an RssRepository and an OkHttpClient. Each get call reads every provider once and hands the
 * three values, in constructor order, to newInstance. The static create and newInstance let
 * callers build the factory or the view model directly.
 */
package com.evvivio.android.ui.pages.settings;

import android.content.Context;

import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class HbSettingsViewModel_Factory implements Factory<HbSettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<RssRepository> rssRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public HbSettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<RssRepository> rssRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.rssRepositoryProvider = rssRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public HbSettingsViewModel get() {
    // Because providers are read afresh per call, whether two view models share a client or
    // repository depends on the provider bindings.
    return newInstance(contextProvider.get(), rssRepositoryProvider.get(), okHttpClientProvider.get());
  }

  public static HbSettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<RssRepository> rssRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new HbSettingsViewModel_Factory(contextProvider, rssRepositoryProvider, okHttpClientProvider);
  }

  public static HbSettingsViewModel newInstance(Context context, RssRepository rssRepository,
      OkHttpClient okHttpClient) {
    return new HbSettingsViewModel(context, rssRepository, okHttpClient);
  }
}
