/*
 * Serves the profile view model key as a Factory of String. get() and the static provide() both
 * return KeyModule.provide(), passed through checkNotNullFromProvides so that a null key fails
 * immediately.
 */
package com.evvivio.android.ui.pages.profile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbProfileViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbProfileViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // There is no state, so one lazily created instance in InstanceHolder is shared by every
    // caller.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbProfileViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HbProfileViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbProfileViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
