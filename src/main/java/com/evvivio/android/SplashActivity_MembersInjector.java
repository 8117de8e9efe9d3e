/*
 * Fills SplashActivity's authRepository and authTokenRefresher fields from two Dagger providers.
 * injectMembers asks each provider for a value once per call and passes it to a static setter. The
 * setters can also be called on their own with ready instances. The setters write the fields
 * directly, so those fields cannot be private.
 */
package com.evvivio.android;

import com.evvivio.android.data.auth.AuthTokenRefresher;
import com.evvivio.android.data.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AuthTokenRefresher> authTokenRefresherProvider;

  public SplashActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<AuthTokenRefresher> authTokenRefresherProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.authTokenRefresherProvider = authTokenRefresherProvider;
  }

  /**
   * Static factory with the same effect as the constructor; it keeps both providers for later
   * injectMembers calls.
   */
  public static MembersInjector<SplashActivity> create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AuthTokenRefresher> authTokenRefresherProvider) {
    return new SplashActivity_MembersInjector(authRepositoryProvider, authTokenRefresherProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // The repository is fetched and assigned before the token refresher. Whether get() returns a
    // new or a shared instance depends on how each binding is scoped.
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectAuthTokenRefresher(instance, authTokenRefresherProvider.get());
  }

  public static void injectAuthRepository(SplashActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectAuthTokenRefresher(SplashActivity instance,
      AuthTokenRefresher authTokenRefresher) {
    instance.authTokenRefresher = authTokenRefresher;
  }
}
