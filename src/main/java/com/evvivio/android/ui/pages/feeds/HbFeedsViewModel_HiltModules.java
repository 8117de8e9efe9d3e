/*
 * Registers HbFeedsViewModel with Hilt's view model lookup. KeyModule adds the class name string
 * to the key set, and BindsModule maps that same string to the view model as a ViewModel. Because
 * both use one identical string, the key and the map entry name the same model.
 */
package com.evvivio.android.ui.pages.feeds;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbFeedsViewModel_HiltModules {
  private HbFeedsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.evvivio.android.ui.pages.feeds.HbFeedsViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.feeds.HbFeedsViewModel")
    public abstract ViewModel binds(HbFeedsViewModel vm);
  }
}
