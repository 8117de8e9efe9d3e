/*
 * Declares the factory contract that Hilt's WorkManager support uses to build HbSyncWorker
 * instances.
 */
package com.evvivio.android.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface HbSyncWorker_AssistedFactory extends WorkerAssistedFactory<HbSyncWorker> {
}
