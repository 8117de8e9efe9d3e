/*
 * Exposes KeyModule.provide as a stateless factory for the view model's key string. create always
 * returns the one shared instance, and get() calls the module method with a null check each time.
 */
package com.evvivio.android.ui.pages.account;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbAccountSecurityViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbAccountSecurityViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbAccountSecurityViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is loaded on first access, so the shared instance is created lazily and only
   * once.
   */
  private static final class InstanceHolder {
    private static final HbAccountSecurityViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbAccountSecurityViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
