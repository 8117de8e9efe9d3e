/*
 * Registers the HbSyncWorker assisted factory in a Dagger map of worker factories, keyed by the
 * worker's fully qualified class name as a string.
 */
package com.evvivio.android.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface HbSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evvivio.android.data.sync.HbSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(HbSyncWorker_AssistedFactory factory);
}
