/*
 * Registers HbSearchViewModel with Hilt through two Dagger modules: BindsModule puts the injected
 * instance into a ViewModel map under its qualified class name, and KeyModule adds that name to
 * Hilt's key set.
 */
package com.evvivio.android.ui.pages.search;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbSearchViewModel_HiltModules {
  private HbSearchViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.search.HbSearchViewModel")
    public abstract ViewModel binds(HbSearchViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Has to equal the @StringKey on binds so the key matches its map entry.
      return "com.evvivio.android.ui.pages.search.HbSearchViewModel";
    }
  }
}
