/*
 * Registers HbMembershipViewModel for Hilt. KeyModule adds its fully qualified class name to the
 * view model key set, and BindsModule puts the view model into the view model map under that same
 * string. The two strings are identical, so both entries name one model.
 */
package com.evvivio.android.ui.pages.membership;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HbMembershipViewModel_HiltModules {
  private HbMembershipViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    public static String provide() {
      return "com.evvivio.android.ui.pages.membership.HbMembershipViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The view model itself becomes the map value through its existing binding; the method needs
     * no body.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.evvivio.android.ui.pages.membership.HbMembershipViewModel")
    public abstract ViewModel binds(HbMembershipViewModel vm);
  }
}
