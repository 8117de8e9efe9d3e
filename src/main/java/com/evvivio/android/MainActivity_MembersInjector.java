/*
 * Sets MainActivity's single authTokenRefresher field from a provider, resolving the provider once
 * each time injectMembers runs.
 */
package com.evvivio.android;

import com.evvivio.android.data.auth.AuthTokenRefresher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AuthTokenRefresher> authTokenRefresherProvider;

  public MainActivity_MembersInjector(Provider<AuthTokenRefresher> authTokenRefresherProvider) {
    this.authTokenRefresherProvider = authTokenRefresherProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<AuthTokenRefresher> authTokenRefresherProvider) {
    return new MainActivity_MembersInjector(authTokenRefresherProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectAuthTokenRefresher(instance, authTokenRefresherProvider.get());
  }

  /**
   * Plain assignment with no null check; the field must be non-private and non-final for this to
   * compile from this package.
   */
  public static void injectAuthTokenRefresher(MainActivity instance,
      AuthTokenRefresher authTokenRefresher) {
    instance.authTokenRefresher = authTokenRefresher;
  }
}
