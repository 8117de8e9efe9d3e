/*
 * Supplies an OkHttpClient built by AppModule.provideOkHttpClient from an AuthTokenInterceptor
 * resolved through a Provider.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.auth.AuthTokenInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AuthTokenInterceptor> authTokenInterceptorProvider;

  public AppModule_ProvideOkHttpClientFactory(
      Provider<AuthTokenInterceptor> authTokenInterceptorProvider) {
    this.authTokenInterceptorProvider = authTokenInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The interceptor is resolved and the module method called on every get(); whether a single
    // client is shared depends on scoping outside this class.
    return provideOkHttpClient(authTokenInterceptorProvider.get());
  }

  public static AppModule_ProvideOkHttpClientFactory create(
      Provider<AuthTokenInterceptor> authTokenInterceptorProvider) {
    return new AppModule_ProvideOkHttpClientFactory(authTokenInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(AuthTokenInterceptor authTokenInterceptor) {
    // A null client from the module method fails here with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttpClient(authTokenInterceptor));
  }
}
