/*
 * Serves the membership view model key as a Factory of String. get() forwards to provide(), which
 * reads KeyModule.provide() and passes it through checkNotNullFromProvides, so a null key fails at
 * once.
 */
package com.evvivio.android.ui.pages.membership;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbMembershipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbMembershipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Stateless, so a single instance initialised on first use through InstanceHolder serves every
    // create() call.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbMembershipViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HbMembershipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbMembershipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
