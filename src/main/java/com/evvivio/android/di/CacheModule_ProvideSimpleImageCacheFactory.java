/*
 * Provides a SimpleImageCache by passing an Android Context and an OkHttpClient to
 * CacheModule.INSTANCE.provideSimpleImageCache. The inputs are the same as those of the
 * ImageCacheManager factory. Each get() resolves the context provider, then the client provider,
 * and calls the module. A null result from the module fails with an exception instead of being
 * returned.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.cache.SimpleImageCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class CacheModule_ProvideSimpleImageCacheFactory implements Factory<SimpleImageCache> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public CacheModule_ProvideSimpleImageCacheFactory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public SimpleImageCache get() {
    return provideSimpleImageCache(contextProvider.get(), okHttpClientProvider.get());
  }

  public static CacheModule_ProvideSimpleImageCacheFactory create(
      Provider<Context> contextProvider, Provider<OkHttpClient> okHttpClientProvider) {
    return new CacheModule_ProvideSimpleImageCacheFactory(contextProvider, okHttpClientProvider);
  }

  public static SimpleImageCache provideSimpleImageCache(Context context, OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(CacheModule.INSTANCE.provideSimpleImageCache(context, okHttpClient));
  }
}
