/*
 * Supplies the article view model key string as a Factory: get and provide both return
 * KeyModule.provide's value after a non-null check, and create hands out one shared instance.
 */
package com.evvivio.android.ui.pages.article;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HbArticleViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static HbArticleViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(HbArticleViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialized on the first create call, so the single instance is built once
   * and only when first needed.
   */
  private static final class InstanceHolder {
    private static final HbArticleViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HbArticleViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
