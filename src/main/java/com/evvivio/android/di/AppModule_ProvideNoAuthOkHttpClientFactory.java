/*
 * Supplies an OkHttpClient from AppModule.provideNoAuthOkHttpClient, which takes no inputs, so the
 * factory has no fields and is shared as one lazily created instance.
 */
package com.evvivio.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class AppModule_ProvideNoAuthOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideNoAuthOkHttpClient();
  }

  public static AppModule_ProvideNoAuthOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideNoAuthOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNoAuthOkHttpClient());
  }

  /**
   * INSTANCE is created only when create() first touches this holder, with thread safety coming
   * from class initialization.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideNoAuthOkHttpClientFactory INSTANCE = new AppModule_ProvideNoAuthOkHttpClientFactory();
  }
}
