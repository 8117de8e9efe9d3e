/*
 * Fills the six dependency fields of an EvvivioApplication. Providers are captured at
 * construction, and injectMembers pulls one value from each and assigns it through the matching
 * static method, in a fixed order ending with the read-status cache repository. The static methods
 * can also be called alone to set a single field.
 */
package com.evvivio.android;

import androidx.hilt.work.HiltWorkerFactory;

import com.evvivio.android.data.cache.ArticleBufferManager;
import com.evvivio.android.data.cache.SimpleImageCache;
import com.evvivio.android.data.repository.ReadStatusCacheRepository;
import com.evvivio.android.data.repository.RssRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Writes straight into EvvivioApplication fields. Each target field must be non-private and
 * non-final for these assignments to compile from this package.
 */
public final class EvvivioApplication_MembersInjector implements MembersInjector<EvvivioApplication> {
  /**
   * Held as providers rather than values so each is resolved only when injectMembers runs, not
   * when this injector is built.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<RssRepository> rssRepositoryProvider;

  private final Provider<ArticleBufferManager> articleBufferManagerProvider;

  private final Provider<SimpleImageCache> simpleImageCacheProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<ReadStatusCacheRepository> readStatusCacheRepositoryProvider;

  public EvvivioApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<RssRepository> rssRepositoryProvider,
      Provider<ArticleBufferManager> articleBufferManagerProvider,
      Provider<SimpleImageCache> simpleImageCacheProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<ReadStatusCacheRepository> readStatusCacheRepositoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.rssRepositoryProvider = rssRepositoryProvider;
    this.articleBufferManagerProvider = articleBufferManagerProvider;
    this.simpleImageCacheProvider = simpleImageCacheProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.readStatusCacheRepositoryProvider = readStatusCacheRepositoryProvider;
  }

  /**
   * Static factory that only forwards to the constructor; its parameter order matches the
   * constructor's.
   */
  public static MembersInjector<EvvivioApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<RssRepository> rssRepositoryProvider,
      Provider<ArticleBufferManager> articleBufferManagerProvider,
      Provider<SimpleImageCache> simpleImageCacheProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<ReadStatusCacheRepository> readStatusCacheRepositoryProvider) {
    return new EvvivioApplication_MembersInjector(workerFactoryProvider, rssRepositoryProvider, articleBufferManagerProvider, simpleImageCacheProvider, okHttpClientProvider, readStatusCacheRepositoryProvider);
  }

  /**
   * Calls get() once per provider on every invocation; whether repeated calls return the same
   * object depends on each binding's scope, not on this class. A provider that throws stops
   * injection there, leaving later fields unset.
   */
  @Override
  public void injectMembers(EvvivioApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectRssRepository(instance, rssRepositoryProvider.get());
    injectArticleBufferManager(instance, articleBufferManagerProvider.get());
    injectSimpleImageCache(instance, simpleImageCacheProvider.get());
    injectOkHttpClient(instance, okHttpClientProvider.get());
    injectReadStatusCacheRepository(instance, readStatusCacheRepositoryProvider.get());
  }

  /**
   * Assigns without a null check, so whatever the caller passes, null included, lands in the
   * field.
   */
  public static void injectWorkerFactory(EvvivioApplication instance,
      HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectRssRepository(EvvivioApplication instance,
      RssRepository rssRepository) {
    instance.rssRepository = rssRepository;
  }

  public static void injectArticleBufferManager(EvvivioApplication instance,
      ArticleBufferManager articleBufferManager) {
    instance.articleBufferManager = articleBufferManager;
  }

  public static void injectSimpleImageCache(EvvivioApplication instance,
      SimpleImageCache simpleImageCache) {
    instance.simpleImageCache = simpleImageCache;
  }

  /**
   * Stores the given client reference directly in the field.
   */
  public static void injectOkHttpClient(EvvivioApplication instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }

  public static void injectReadStatusCacheRepository(EvvivioApplication instance,
      ReadStatusCacheRepository readStatusCacheRepository) {
    instance.readStatusCacheRepository = readStatusCacheRepository;
  }
}
