/*
 * Supplies ReadStatusCacheRepository by resolving a ReadStatusCacheDao from its Provider and
 * passing it to AppModule.provideReadStatusCacheRepository, which puts a repository layer over the
 * DAO.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.local.dao.ReadStatusCacheDao;
import com.evvivio.android.data.repository.ReadStatusCacheRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideReadStatusCacheRepositoryFactory implements Factory<ReadStatusCacheRepository> {
  /**
   * Kept as a Provider so the DAO lookup is deferred until get() is called.
   */
  private final Provider<ReadStatusCacheDao> readStatusCacheDaoProvider;

  public AppModule_ProvideReadStatusCacheRepositoryFactory(
      Provider<ReadStatusCacheDao> readStatusCacheDaoProvider) {
    this.readStatusCacheDaoProvider = readStatusCacheDaoProvider;
  }

  @Override
  public ReadStatusCacheRepository get() {
    // A new DAO lookup and module call occur each time; this class stores neither.
    return provideReadStatusCacheRepository(readStatusCacheDaoProvider.get());
  }

  public static AppModule_ProvideReadStatusCacheRepositoryFactory create(
      Provider<ReadStatusCacheDao> readStatusCacheDaoProvider) {
    return new AppModule_ProvideReadStatusCacheRepositoryFactory(readStatusCacheDaoProvider);
  }

  public static ReadStatusCacheRepository provideReadStatusCacheRepository(
      ReadStatusCacheDao readStatusCacheDao) {
    // Null from the module method is turned into an exception instead of being returned.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReadStatusCacheRepository(readStatusCacheDao));
  }
}
