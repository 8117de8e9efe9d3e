/*
 * Registers LoginViewModel with Hilt's ViewModel lookup: KeyModule adds the class name to the key
 * set, and BindsModule binds an instance into the ViewModel map under that same string, so the two
 * modules work only as a pair.
 */
package com.evvivio.android.ui.screens.login;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      // Must stay identical to the StringKey in BindsModule.
      return "com.evvivio.android.ui.screens.login.LoginViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.screens.login.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }
}
