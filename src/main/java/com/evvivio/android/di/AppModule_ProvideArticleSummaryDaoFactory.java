/*
 * Supplies ArticleSummaryDao through Dagger by asking AppModule for it, using an EvvivioDatabase
 * taken from a Provider.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.local.EvvivioDatabase;
import com.evvivio.android.data.local.dao.ArticleSummaryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideArticleSummaryDaoFactory implements Factory<ArticleSummaryDao> {
  private final Provider<EvvivioDatabase> databaseProvider;

  public AppModule_ProvideArticleSummaryDaoFactory(Provider<EvvivioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ArticleSummaryDao get() {
    // The database is requested from its Provider on every get(), and no DAO is cached in this
    // class.
    return provideArticleSummaryDao(databaseProvider.get());
  }

  public static AppModule_ProvideArticleSummaryDaoFactory create(
      Provider<EvvivioDatabase> databaseProvider) {
    return new AppModule_ProvideArticleSummaryDaoFactory(databaseProvider);
  }

  public static ArticleSummaryDao provideArticleSummaryDao(EvvivioDatabase database) {
    // checkNotNullFromProvides throws if AppModule returns null, so callers never receive a null
    // DAO.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideArticleSummaryDao(database));
  }
}
