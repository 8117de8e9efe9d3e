/*
 * Supplies the feed-add view model key string as a Factory: get and provide both return
 * KeyModule.provide's value after a non-null check, and create hands out one shared instance.
 */
package com.evvivio.android.ui.pages.feedadd;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbFeedAddViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbFeedAddViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbFeedAddViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialized on the first create call, so the single instance is built once
   * and only when first needed.
   */
  private static final class InstanceHolder {
    private static final HbFeedAddViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbFeedAddViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
