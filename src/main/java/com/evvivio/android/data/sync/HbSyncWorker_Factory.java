/*
 * Builds HbSyncWorker objects by combining the Context and WorkerParameters supplied at run time
 * with an RssRepository pulled from a Provider.
 */
package com.evvivio.android.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evvivio.android.data.repository.RssRepository;

import javax.inject.Provider;

public final class HbSyncWorker_Factory {
  private final Provider<RssRepository> rssRepositoryProvider;

  public HbSyncWorker_Factory(Provider<RssRepository> rssRepositoryProvider) {
    this.rssRepositoryProvider = rssRepositoryProvider;
  }

  public HbSyncWorker get(Context appContext, WorkerParameters params) {
    // The repository is fetched from the Provider on each call, so whether workers share one
    // repository depends on how that Provider is scoped.
    return newInstance(appContext, params, rssRepositoryProvider.get());
  }

  public static HbSyncWorker_Factory create(Provider<RssRepository> rssRepositoryProvider) {
    return new HbSyncWorker_Factory(rssRepositoryProvider);
  }

  public static HbSyncWorker newInstance(Context appContext, WorkerParameters params,
      RssRepository rssRepository) {
    return new HbSyncWorker(appContext, params, rssRepository);
  }
}
