/*
 * Builds an HbMembershipViewModel from two providers, one for AuthRepository and one for
 * PaymentRepository. Each get() takes a value from both providers and hands them to newInstance,
 * which calls the view model constructor in that argument order. create() is the static way to
 * wrap the two providers.
 */
package com.evvivio.android.ui.pages.membership;

import com.evvivio.android.data.repository.AuthRepository;
import com.evvivio.android.data.repository.PaymentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HbMembershipViewModel_Factory implements Factory<HbMembershipViewModel> {
  /**
   * Providers are stored instead of repositories, so each get() reads them afresh.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<PaymentRepository> paymentRepositoryProvider;

  public HbMembershipViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
  }

  @Override
  public HbMembershipViewModel get() {
    // Auth comes first and payment second, matching the order of newInstance and of the
    // constructor.
    return newInstance(authRepositoryProvider.get(), paymentRepositoryProvider.get());
  }

  public static HbMembershipViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<PaymentRepository> paymentRepositoryProvider) {
    return new HbMembershipViewModel_Factory(authRepositoryProvider, paymentRepositoryProvider);
  }

  public static HbMembershipViewModel newInstance(AuthRepository authRepository,
      PaymentRepository paymentRepository) {
    return new HbMembershipViewModel(authRepository, paymentRepository);
  }
}
