/*
 * Supplies a second AuthApiService binding, built by AppModule.provideNoAuthApiService from an
 * OkHttpClient obtained through a Provider.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.AuthApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideNoAuthApiServiceFactory implements Factory<AuthApiService> {
  /**
   * Which OkHttpClient arrives here is set by the binding behind this Provider.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideNoAuthApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public AuthApiService get() {
    // Each get() resolves the client and calls the module method again; nothing is cached in this
    // class.
    return provideNoAuthApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideNoAuthApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideNoAuthApiServiceFactory(okHttpClientProvider);
  }

  public static AuthApiService provideNoAuthApiService(OkHttpClient okHttpClient) {
    // Throws if the module method returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNoAuthApiService(okHttpClient));
  }
}
