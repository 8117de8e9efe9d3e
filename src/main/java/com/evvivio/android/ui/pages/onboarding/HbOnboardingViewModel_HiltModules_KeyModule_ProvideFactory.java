/*
 * Serves the onboarding view model key as a Factory of String. Both get() and provide() return
 * KeyModule.provide(), checked by checkNotNullFromProvides so that a null key fails immediately.
 */
package com.evvivio.android.ui.pages.onboarding;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbOnboardingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbOnboardingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Holds no state, so one instance created lazily in InstanceHolder is returned to every
    // caller.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbOnboardingViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HbOnboardingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbOnboardingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
