/*
 * Produces an RssFeedDao by reading it from the EvvivioDatabase taken from the database provider.
 * Each get() resolves the database and then calls AppModule.INSTANCE.provideRssFeedDao. The static
 * provide method skips the provider and works with a database the caller already holds.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.local.EvvivioDatabase;
import com.evvivio.android.data.local.dao.RssFeedDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRssFeedDaoFactory implements Factory<RssFeedDao> {
  private final Provider<EvvivioDatabase> databaseProvider;

  public AppModule_ProvideRssFeedDaoFactory(Provider<EvvivioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RssFeedDao get() {
    return provideRssFeedDao(databaseProvider.get());
  }

  public static AppModule_ProvideRssFeedDaoFactory create(Provider<EvvivioDatabase> databaseProvider) {
    return new AppModule_ProvideRssFeedDaoFactory(databaseProvider);
  }

  public static RssFeedDao provideRssFeedDao(EvvivioDatabase database) {
    // If the module returns null, this throws instead of returning the null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRssFeedDao(database));
  }
}
