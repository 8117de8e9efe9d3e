/*
 * Adapts HbSyncWorker_Factory to the assisted-factory interface, passing the Context and
 * WorkerParameters supplied at run time straight through to it.
 */
package com.evvivio.android.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class HbSyncWorker_AssistedFactory_Impl implements HbSyncWorker_AssistedFactory {
  private final HbSyncWorker_Factory delegateFactory;

  HbSyncWorker_AssistedFactory_Impl(HbSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public HbSyncWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<HbSyncWorker_AssistedFactory> create(
      HbSyncWorker_Factory delegateFactory) {
    // Wraps a single Impl in an InstanceFactory, so every get() on the returned Provider hands
    // back that same object.
    return InstanceFactory.create(new HbSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
