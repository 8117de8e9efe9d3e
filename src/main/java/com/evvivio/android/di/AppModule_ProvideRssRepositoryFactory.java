/*
 * Assembles an RssRepository from four inputs: an Android Context, the RssFeedDao, the ArticleDao
 * and the RssService. Each input comes from its own provider. get() resolves all four and passes
 * them to AppModule.INSTANCE.provideRssRepository, so this factory depends on the RSS DAO and RSS
 * service factories elsewhere in the graph. create and the constructor take the providers in the
 * same order as the module method's parameters.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.local.dao.ArticleDao;
import com.evvivio.android.data.local.dao.RssFeedDao;
import com.evvivio.android.data.remote.RssService;
import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRssRepositoryFactory implements Factory<RssRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<RssFeedDao> rssFeedDaoProvider;

  private final Provider<ArticleDao> articleDaoProvider;

  private final Provider<RssService> rssServiceProvider;

  public AppModule_ProvideRssRepositoryFactory(Provider<Context> contextProvider,
      Provider<RssFeedDao> rssFeedDaoProvider, Provider<ArticleDao> articleDaoProvider,
      Provider<RssService> rssServiceProvider) {
    this.contextProvider = contextProvider;
    this.rssFeedDaoProvider = rssFeedDaoProvider;
    this.articleDaoProvider = articleDaoProvider;
    this.rssServiceProvider = rssServiceProvider;
  }

  @Override
  public RssRepository get() {
    // The providers are resolved left to right on every call: context, feed DAO, article DAO, then
    // service. A failure in any of them stops the repository from being built.
    return provideRssRepository(contextProvider.get(), rssFeedDaoProvider.get(), articleDaoProvider.get(), rssServiceProvider.get());
  }

  public static AppModule_ProvideRssRepositoryFactory create(Provider<Context> contextProvider,
      Provider<RssFeedDao> rssFeedDaoProvider, Provider<ArticleDao> articleDaoProvider,
      Provider<RssService> rssServiceProvider) {
    return new AppModule_ProvideRssRepositoryFactory(contextProvider, rssFeedDaoProvider, articleDaoProvider, rssServiceProvider);
  }

  public static RssRepository provideRssRepository(Context context, RssFeedDao rssFeedDao,
      ArticleDao articleDao, RssService rssService) {
    // A null repository from the module is rejected here with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRssRepository(context, rssFeedDao, articleDao, rssService));
  }
}
