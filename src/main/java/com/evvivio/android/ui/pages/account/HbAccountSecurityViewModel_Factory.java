/*
 * Builds an HbAccountSecurityViewModel by calling its constructor with an AuthRepository resolved
 * from the provider. get() resolves the repository on every call and passes it to newInstance.
 * Because newInstance calls the constructor directly, each call yields a separate view model.
 */
package com.evvivio.android.ui.pages.account;

import com.evvivio.android.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbAccountSecurityViewModel_Factory implements Factory<HbAccountSecurityViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  public HbAccountSecurityViewModel_Factory(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public HbAccountSecurityViewModel get() {
    return newInstance(authRepositoryProvider.get());
  }

  public static HbAccountSecurityViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new HbAccountSecurityViewModel_Factory(authRepositoryProvider);
  }

  /**
   * There is no null check here, unlike the module-backed factories, because a constructor cannot
   * return null.
   */
  public static HbAccountSecurityViewModel newInstance(AuthRepository authRepository) {
    return new HbAccountSecurityViewModel(authRepository);
  }
}
