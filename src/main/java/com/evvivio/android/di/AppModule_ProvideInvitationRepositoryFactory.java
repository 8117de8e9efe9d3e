/*
 * Supplies InvitationRepository by resolving an InvitationApiService and a Context from their
 * Providers and passing both to AppModule.provideInvitationRepository. Both dependencies are
 * looked up on each get(), in the order the module method declares them.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.remote.InvitationApiService;
import com.evvivio.android.data.repository.InvitationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideInvitationRepositoryFactory implements Factory<InvitationRepository> {
  private final Provider<InvitationApiService> invitationApiServiceProvider;

  /**
   * Which Context this yields is decided by the binding behind the Provider, not by this class.
   */
  private final Provider<Context> contextProvider;

  public AppModule_ProvideInvitationRepositoryFactory(
      Provider<InvitationApiService> invitationApiServiceProvider,
      Provider<Context> contextProvider) {
    this.invitationApiServiceProvider = invitationApiServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public InvitationRepository get() {
    return provideInvitationRepository(invitationApiServiceProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideInvitationRepositoryFactory create(
      Provider<InvitationApiService> invitationApiServiceProvider,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideInvitationRepositoryFactory(invitationApiServiceProvider, contextProvider);
  }

  public static InvitationRepository provideInvitationRepository(
      InvitationApiService invitationApiService, Context context) {
    // Null from the module method is rejected with an exception rather than returned.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideInvitationRepository(invitationApiService, context));
  }
}
