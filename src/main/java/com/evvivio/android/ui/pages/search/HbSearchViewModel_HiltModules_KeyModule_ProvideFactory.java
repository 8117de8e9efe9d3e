/*
 * Exposes KeyModule.provide as a Dagger factory for the HbSearchViewModel key string; create
 * always returns one shared instance, since the factory holds no state.
 */
package com.evvivio.android.ui.pages.search;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbSearchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbSearchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbSearchViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Lazy holder: the JVM builds INSTANCE once, on first use by create.
   */
  private static final class InstanceHolder {
    private static final HbSearchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbSearchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
