/*
 * Supplies InvitationApiService by resolving an OkHttpClient from its Provider and handing it to
 * AppModule.provideInvitationApiService.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.remote.InvitationApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideInvitationApiServiceFactory implements Factory<InvitationApiService> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AppModule_ProvideInvitationApiServiceFactory(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public InvitationApiService get() {
    // Resolution happens per get(), so the client is looked up again every time the service is
    // requested.
    return provideInvitationApiService(okHttpClientProvider.get());
  }

  public static AppModule_ProvideInvitationApiServiceFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AppModule_ProvideInvitationApiServiceFactory(okHttpClientProvider);
  }

  public static InvitationApiService provideInvitationApiService(OkHttpClient okHttpClient) {
    // Wrapped in checkNotNullFromProvides, so a null from the module method fails fast with an
    // exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideInvitationApiService(okHttpClient));
  }
}
