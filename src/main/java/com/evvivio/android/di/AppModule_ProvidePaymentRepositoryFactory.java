/*
 * Supplies PaymentRepository by resolving a PaymentApiService, an AuthRepository and a Context
 * from their Providers and passing them to AppModule.providePaymentRepository. The AuthRepository
 * comes through its own Provider, so requesting a PaymentRepository also triggers resolution of an
 * AuthRepository.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.remote.PaymentApiService;
import com.evvivio.android.data.repository.AuthRepository;
import com.evvivio.android.data.repository.PaymentRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvidePaymentRepositoryFactory implements Factory<PaymentRepository> {
  private final Provider<PaymentApiService> paymentApiServiceProvider;

  /**
   * Resolved on each get(), so every PaymentRepository request also looks up an AuthRepository; if
   * that lookup throws, no PaymentRepository is produced.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvidePaymentRepositoryFactory(
      Provider<PaymentApiService> paymentApiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    this.paymentApiServiceProvider = paymentApiServiceProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PaymentRepository get() {
    // Dependencies are resolved left to right, matching the module method's parameter order.
    return providePaymentRepository(paymentApiServiceProvider.get(), authRepositoryProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvidePaymentRepositoryFactory create(
      Provider<PaymentApiService> paymentApiServiceProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    return new AppModule_ProvidePaymentRepositoryFactory(paymentApiServiceProvider, authRepositoryProvider, contextProvider);
  }

  public static PaymentRepository providePaymentRepository(PaymentApiService paymentApiService,
      AuthRepository authRepository, Context context) {
    // A null from the module method becomes an exception here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePaymentRepository(paymentApiService, authRepository, context));
  }
}
