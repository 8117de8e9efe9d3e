/*
 * Dagger factory that yields an ArticleDao: get() pulls an EvvivioDatabase from databaseProvider
 * and passes it to the static provideArticleDao, which delegates to AppModule.INSTANCE.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.local.EvvivioDatabase;
import com.evvivio.android.data.local.dao.ArticleDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies ArticleDao from the database provider on each get().
 */
public final class AppModule_ProvideArticleDaoFactory implements Factory<ArticleDao> {
  private final Provider<EvvivioDatabase> databaseProvider;

  public AppModule_ProvideArticleDaoFactory(Provider<EvvivioDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ArticleDao get() {
    // The provider is asked again on every call, so whether calls share one database depends on
    // how databaseProvider is scoped.
    return provideArticleDao(databaseProvider.get());
  }

  public static AppModule_ProvideArticleDaoFactory create(Provider<EvvivioDatabase> databaseProvider) {
    return new AppModule_ProvideArticleDaoFactory(databaseProvider);
  }

  public static ArticleDao provideArticleDao(EvvivioDatabase database) {
    // A null from the module becomes a NullPointerException here, so no null DAO reaches an
    // injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideArticleDao(database));
  }
}
