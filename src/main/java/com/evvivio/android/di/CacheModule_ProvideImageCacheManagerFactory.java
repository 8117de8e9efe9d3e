/*
 * Provides an ImageCacheManager by passing an Android Context and an OkHttpClient to
 * CacheModule.INSTANCE.provideImageCacheManager. Both inputs come from providers, which get()
 * resolves on each call. The static provide method does the same for callers that already hold
 * both objects.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.cache.ImageCacheManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class CacheModule_ProvideImageCacheManagerFactory implements Factory<ImageCacheManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public CacheModule_ProvideImageCacheManagerFactory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ImageCacheManager get() {
    // The context provider is resolved before the client provider. Any caching of the manager
    // comes from the module or from the graph's scoping, not from this method.
    return provideImageCacheManager(contextProvider.get(), okHttpClientProvider.get());
  }

  public static CacheModule_ProvideImageCacheManagerFactory create(
      Provider<Context> contextProvider, Provider<OkHttpClient> okHttpClientProvider) {
    return new CacheModule_ProvideImageCacheManagerFactory(contextProvider, okHttpClientProvider);
  }

  public static ImageCacheManager provideImageCacheManager(Context context,
      OkHttpClient okHttpClient) {
    // An exception is thrown if the module returns null.
    return Preconditions.checkNotNullFromProvides(CacheModule.INSTANCE.provideImageCacheManager(context, okHttpClient));
  }
}
