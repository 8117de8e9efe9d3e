/*
 * Supplies PaymentApiService by passing an OkHttpClient resolved from a Provider to
 * AppModule.providePaymentApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.PaymentApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvidePaymentApiServiceFactory implements Factory<PaymentApiService> {
  /**
   * Only the client Provider is held, so the factory itself has no mutable state.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvidePaymentApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public PaymentApiService get() {
    // Client lookup and the module call repeat on each get(); no service is stored in this class.
    return providePaymentApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvidePaymentApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvidePaymentApiServiceFactory(okHttpClientProvider);
  }

  public static PaymentApiService providePaymentApiService(OkHttpClient okHttpClient) {
    // checkNotNullFromProvides turns a null module result into an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePaymentApiService(okHttpClient));
  }
}
