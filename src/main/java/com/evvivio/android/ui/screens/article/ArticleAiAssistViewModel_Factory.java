/*
 * Produces ArticleAiAssistViewModel instances for Dagger from three held providers: an Android
 * Context, an AuthRepository and an ArticleSummaryDao. The get method reads each provider once per
 * call and passes the values to newInstance, which calls the constructor with them in the same
 * order. The static create wraps given providers in a new factory, and newInstance builds a view
 * model from ready values.
 */
package com.evvivio.android.ui.screens.article;

import android.content.Context;

import com.evvivio.android.data.local.dao.ArticleSummaryDao;
import com.evvivio.android.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ArticleAiAssistViewModel_Factory implements Factory<ArticleAiAssistViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ArticleSummaryDao> articleSummaryDaoProvider;

  public ArticleAiAssistViewModel_Factory(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ArticleSummaryDao> articleSummaryDaoProvider) {
    this.contextProvider = contextProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.articleSummaryDaoProvider = articleSummaryDaoProvider;
  }

  @Override
  public ArticleAiAssistViewModel get() {
    // A new view model is built on every call; only the provider bindings decide whether the DAO
    // and repository are shared.
    return newInstance(contextProvider.get(), authRepositoryProvider.get(), articleSummaryDaoProvider.get());
  }

  public static ArticleAiAssistViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ArticleSummaryDao> articleSummaryDaoProvider) {
    return new ArticleAiAssistViewModel_Factory(contextProvider, authRepositoryProvider, articleSummaryDaoProvider);
  }

  public static ArticleAiAssistViewModel newInstance(Context context,
      AuthRepository authRepository, ArticleSummaryDao articleSummaryDao) {
    return new ArticleAiAssistViewModel(context, authRepository, articleSummaryDao);
  }
}
