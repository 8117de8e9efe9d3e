/*
 * Builds an HbEditProfileViewModel from a UserRepository provider. get() pulls a repository from
 * the provider and passes it to newInstance, which calls the view model constructor. create() is
 * the static equivalent of the constructor.
 */
package com.evvivio.android.ui.pages.profile;

import com.evvivio.android.data.repository.UserRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbEditProfileViewModel_Factory implements Factory<HbEditProfileViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  public HbEditProfileViewModel_Factory(Provider<UserRepository> userRepositoryProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public HbEditProfileViewModel get() {
    // A new view model is built on each call; whether the repository is shared depends on the
    // provider.
    return newInstance(userRepositoryProvider.get());
  }

  public static HbEditProfileViewModel_Factory create(
      Provider<UserRepository> userRepositoryProvider) {
    return new HbEditProfileViewModel_Factory(userRepositoryProvider);
  }

  public static HbEditProfileViewModel newInstance(UserRepository userRepository) {
    return new HbEditProfileViewModel(userRepository);
  }
}
