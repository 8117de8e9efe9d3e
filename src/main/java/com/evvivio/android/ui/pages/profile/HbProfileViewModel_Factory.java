/*
 * Builds an HbProfileViewModel from four providers: AuthRepository, UserRepository,
 * ReadingRepository and RssRepository. The constructor stores the providers, and get() reads each
 * one once. get() then passes the results to newInstance, which calls the view model constructor
 * with them in that same order. create() is the static counterpart of the constructor, taking the
 * providers in the same order.
 */
package com.evvivio.android.ui.pages.profile;

import com.evvivio.android.data.repository.AuthRepository;
import com.evvivio.android.data.repository.ReadingRepository;
import com.evvivio.android.data.repository.RssRepository;
import com.evvivio.android.data.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbProfileViewModel_Factory implements Factory<HbProfileViewModel> {
  /**
   * Providers are kept instead of repositories, so each get() reads all four afresh.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<ReadingRepository> readingRepositoryProvider;

  private final Provider<RssRepository> rssRepositoryProvider;

  public HbProfileViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<ReadingRepository> readingRepositoryProvider,
      Provider<RssRepository> rssRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.readingRepositoryProvider = readingRepositoryProvider;
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  @Override
  public HbProfileViewModel get() {
    // The arguments follow the order auth, user, reading, rss, which matches newInstance and the
    // view model constructor. Adding a dependency means adding a field, a parameter to both the
    // constructor and create(), and an argument here.
    return newInstance(authRepositoryProvider.get(), userRepositoryProvider.get(), readingRepositoryProvider.get(), rssRepositoryProvider.get());
  }

  public static HbProfileViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<ReadingRepository> readingRepositoryProvider,
      Provider<RssRepository> rssRepositoryProvider) {
    return new HbProfileViewModel_Factory(authRepositoryProvider, userRepositoryProvider, readingRepositoryProvider, rssRepositoryProvider);
  }

  public static HbProfileViewModel newInstance(AuthRepository authRepository,
      UserRepository userRepository, ReadingRepository readingRepository,
      RssRepository rssRepository) {
    return new HbProfileViewModel(authRepository, userRepository, readingRepository, rssRepository);
  }
}
