/*
 * Supplies a UserRankingRepository from RepositoryModule.Companion, and the module method takes no
 * arguments. Because the factory holds no state, create returns one shared instance kept in a
 * lazily loaded holder class. Every get() still calls the module method again.
 */
package com.evvivio.android.di;

import com.evvivio.android.data.repository.UserRankingRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_Companion_ProvideUserRankingRepositoryFactory implements Factory<UserRankingRepository> {
  @Override
  public UserRankingRepository get() {
    return provideUserRankingRepository();
  }

  public static RepositoryModule_Companion_ProvideUserRankingRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserRankingRepository provideUserRankingRepository() {
    return Preconditions.checkNotNullFromProvides(RepositoryModule.Companion.provideUserRankingRepository());
  }

  /**
   * The JVM initializes this nested class only on first access, which gives a lazy, thread-safe
   * singleton without explicit locking.
   */
  private static final class InstanceHolder {
    private static final RepositoryModule_Companion_ProvideUserRankingRepositoryFactory INSTANCE = new RepositoryModule_Companion_ProvideUserRankingRepositoryFactory();
  }
}
