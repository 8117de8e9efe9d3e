/*
 * Supplies AuthRepository by resolving two AuthApiService instances and a Context from their
 * Providers and passing them to AppModule.provideAuthRepository. The two service Providers share a
 * type, so within this class they are told apart only by their position in the constructor and
 * create(); swapping them would hand the repository the wrong service without any type error.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.remote.AuthApiService;
import com.evvivio.android.data.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideAuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<AuthApiService> authApiServiceProvider;

  /**
   * Same type as authApiServiceProvider, so argument order in the constructor, create() and get()
   * must stay aligned.
   */
  private final Provider<AuthApiService> noAuthApiServiceProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideAuthRepositoryFactory(Provider<AuthApiService> authApiServiceProvider,
      Provider<AuthApiService> noAuthApiServiceProvider, Provider<Context> contextProvider) {
    this.authApiServiceProvider = authApiServiceProvider;
    this.noAuthApiServiceProvider = noAuthApiServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthRepository get() {
    // Providers are resolved left to right, in the module method's parameter order, on each call.
    return provideAuthRepository(authApiServiceProvider.get(), noAuthApiServiceProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideAuthRepositoryFactory create(
      Provider<AuthApiService> authApiServiceProvider,
      Provider<AuthApiService> noAuthApiServiceProvider, Provider<Context> contextProvider) {
    return new AppModule_ProvideAuthRepositoryFactory(authApiServiceProvider, noAuthApiServiceProvider, contextProvider);
  }

  public static AuthRepository provideAuthRepository(AuthApiService authApiService,
      AuthApiService noAuthApiService, Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthRepository(authApiService, noAuthApiService, context));
  }
}
