/*
 * Builds a ReadingRepository from two dependencies, a ReadingApiService and an AuthRepository,
 * each taken from its own provider. get() resolves both providers and hands them to
 * AppModule.INSTANCE.provideReadingRepository. create builds the factory from the two providers,
 * and the static method does the same work for callers that already hold both objects.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.ReadingApiService;
import com.evvivio.android.data.repository.AuthRepository;
import com.evvivio.android.data.repository.ReadingRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideReadingRepositoryFactory implements Factory<ReadingRepository> {
  private final Provider<ReadingApiService> apiProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public AppModule_ProvideReadingRepositoryFactory(Provider<ReadingApiService> apiProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ReadingRepository get() {
    // Both providers are queried on every call, and the api provider is queried first. Whether the
    // repository and its dependencies are shared instances or new ones depends on those providers
    // and on the module, not on this factory.
    return provideReadingRepository(apiProvider.get(), authRepositoryProvider.get());
  }

  public static AppModule_ProvideReadingRepositoryFactory create(
      Provider<ReadingApiService> apiProvider, Provider<AuthRepository> authRepositoryProvider) {
    return new AppModule_ProvideReadingRepositoryFactory(apiProvider, authRepositoryProvider);
  }

  public static ReadingRepository provideReadingRepository(ReadingApiService api,
      AuthRepository authRepository) {
    // A null result from the module method fails here with an exception rather than being passed
    // on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideReadingRepository(api, authRepository));
  }
}
