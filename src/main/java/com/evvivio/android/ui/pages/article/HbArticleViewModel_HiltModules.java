/*
 * Registers HbArticleViewModel with Hilt's view model lookup through two Dagger modules.
 * BindsModule puts the instance into a ViewModel map under its fully qualified class name, and
 * KeyModule adds that same name to a string key set.
 */
package com.evvivio.android.ui.pages.article;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbArticleViewModel_HiltModules {
  /**
   * Private constructor keeps the outer class from being instantiated; it only groups the two
   * nested modules.
   */
  private HbArticleViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The StringKey here and the string from KeyModule.provide must stay identical, or the map
     * entry and the key set refer to different names.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.article.HbArticleViewModel")
    public abstract ViewModel binds(HbArticleViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.evvivio.android.ui.pages.article.HbArticleViewModel";
    }
  }
}
