/*
 * Creates an HbOnboardingViewModel from an RssRepository provider. get() takes a repository from
 * the provider and passes it to newInstance, which calls the constructor. create() wraps a
 * provider the same way the constructor does.
 */
package com.evvivio.android.ui.pages.onboarding;

import com.evvivio.android.data.repository.RssRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbOnboardingViewModel_Factory implements Factory<HbOnboardingViewModel> {
  private final Provider<RssRepository> rssRepositoryProvider;

  public HbOnboardingViewModel_Factory(Provider<RssRepository> rssRepositoryProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  @Override
  public HbOnboardingViewModel get() {
    // Every call returns a new view model; the provider decides whether the repository is shared.
    return newInstance(rssRepositoryProvider.get());
  }

  public static HbOnboardingViewModel_Factory create(
      Provider<RssRepository> rssRepositoryProvider) {
    return new HbOnboardingViewModel_Factory(rssRepositoryProvider);
  }

  public static HbOnboardingViewModel newInstance(RssRepository rssRepository) {
    return new HbOnboardingViewModel(rssRepository);
  }
}
