/*
 * Makes RegisterViewModel obtainable through Hilt's ViewModel map: the provided string names it in
 * the key set, and the abstract binding supplies Dagger-built instances, upcast to ViewModel,
 * under the same key.
 */
package com.evvivio.android.ui.screens.login;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RegisterViewModel_HiltModules {
  private RegisterViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Renaming RegisterViewModel means updating this string and the StringKey below together.
      return "com.evvivio.android.ui.screens.login.RegisterViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.screens.login.RegisterViewModel")
    public abstract ViewModel binds(RegisterViewModel vm);
  }
}
