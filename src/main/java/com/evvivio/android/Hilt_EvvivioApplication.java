/*
 * Field injection for the application runs once, from onCreate: hiltInternalInject asks the
 * component manager for the root component, casts it to the injector interface and passes this
 * instance in. The manager keeps only a supplier and calls it when the component is first
 * requested, so the component is actually created during that first injection, not at
 * construction.
 */
package com.evvivio.android;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of EvvivioApplication: builds the root component (SingletonC) on first use and injects the
 * application's fields in onCreate, before the subclass's body runs.
 */
public abstract class Hilt_EvvivioApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerEvvivioApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_EvvivioApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((EvvivioApplication_GeneratedInjector) generatedComponent()).injectEvvivioApplication(UnsafeCasts.<EvvivioApplication>unsafeCast(this));
    }
  }
}
