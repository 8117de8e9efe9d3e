/*
 * Supplies ReadStatusCacheDao by asking AppModule for it, using an EvvivioDatabase resolved
 * through a Provider.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.local.EvvivioDatabase;
import com.evvivio.android.data.local.dao.ReadStatusCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideReadStatusCacheDaoFactory implements Factory<ReadStatusCacheDao> {
  private final Provider<EvvivioDatabase> databaseProvider;

  public AppModule_ProvideReadStatusCacheDaoFactory(Provider<EvvivioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ReadStatusCacheDao get() {
    // The database Provider is queried on each get(); whether one database instance is reused
    // depends on the scoping of that Provider.
    return provideReadStatusCacheDao(databaseProvider.get());
  }

  public static AppModule_ProvideReadStatusCacheDaoFactory create(
      Provider<EvvivioDatabase> databaseProvider) {
    return new AppModule_ProvideReadStatusCacheDaoFactory(databaseProvider);
  }

  public static ReadStatusCacheDao provideReadStatusCacheDao(EvvivioDatabase database) {
    // A null DAO from the module method is rejected with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReadStatusCacheDao(database));
  }
}
