/*
 * Produces HbSearchViewModel instances for Dagger: get pulls an RssRepository from the held
 * provider and hands it to the constructor through newInstance.
 */
package com.evvivio.android.ui.pages.search;

import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbSearchViewModel_Factory implements Factory<HbSearchViewModel> {
  private final Provider<RssRepository> rssRepositoryProvider;

  public HbSearchViewModel_Factory(Provider<RssRepository> rssRepositoryProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  @Override
  public HbSearchViewModel get() {
    // The provider is queried on each call, so instances share one repository only if its binding
    // is scoped.
    return newInstance(rssRepositoryProvider.get());
  }

  public static HbSearchViewModel_Factory create(Provider<RssRepository> rssRepositoryProvider) {
    return new HbSearchViewModel_Factory(rssRepositoryProvider);
  }

  public static HbSearchViewModel newInstance(RssRepository rssRepository) {
    return new HbSearchViewModel(rssRepository);
  }
}
