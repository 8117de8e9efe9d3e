/*
 * Dagger factory for EvvivioDatabase: get() asks contextProvider for a Context and hands it to the
 * static provideDatabase, which calls AppModule.INSTANCE.provideDatabase.
 */
package com.evvivio.android.di;

import android.content.Context;

import com.evvivio.android.data.local.EvvivioDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds the Room database; the component keeps one instance, since the binding is a singleton.
 */
public final class AppModule_ProvideDatabaseFactory implements Factory<EvvivioDatabase> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EvvivioDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static EvvivioDatabase provideDatabase(Context context) {
    // A null from the module throws a NullPointerException here rather than being injected as the
    // database.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
