/*
 * Registers HbAccountSecurityViewModel with Hilt's view-model lookup through two modules that
 * share one string key. KeyModule adds the class name to the key set. BindsModule puts the view
 * model into a map under that same string. If either string is changed on its own, lookup breaks.
 */
package com.evvivio.android.ui.pages.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbAccountSecurityViewModel_HiltModules {
  private HbAccountSecurityViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds this fully qualified class name to the set of keys that HiltViewModelMap uses to decide
     * which view models can be injected.
     */
    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.evvivio.android.ui.pages.account.HbAccountSecurityViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the injected view model into the ViewModel map under the same string that KeyModule
     * contributes.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.account.HbAccountSecurityViewModel")
    public abstract ViewModel binds(HbAccountSecurityViewModel vm);
  }
}
