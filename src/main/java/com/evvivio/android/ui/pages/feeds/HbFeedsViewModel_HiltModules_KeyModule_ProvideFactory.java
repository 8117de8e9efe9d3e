/*
 * Serves the feeds view model key as a Factory of String. get() and the static provide() both
 * return KeyModule.provide(), passed through checkNotNullFromProvides so that a null key fails at
 * once.
 */
package com.evvivio.android.ui.pages.feeds;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbFeedsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbFeedsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so one lazily created instance in InstanceHolder is shared by
    // every caller.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbFeedsViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final HbFeedsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbFeedsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
