/*
 * Registers HbOnboardingViewModel with Hilt's view model lookup. KeyModule adds the class name to
 * the key set, and BindsModule maps the same string to the view model as a ViewModel. Matching
 * strings tie the key to its map entry.
 */
package com.evvivio.android.ui.pages.onboarding;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbOnboardingViewModel_HiltModules {
  private HbOnboardingViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.evvivio.android.ui.pages.onboarding.HbOnboardingViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This has no body: Dagger uses the HbOnboardingViewModel binding as the value stored under
     * the string key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.onboarding.HbOnboardingViewModel")
    public abstract ViewModel binds(HbOnboardingViewModel vm);
  }
}
