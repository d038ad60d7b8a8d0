/*
 * Creates the BriefSnapshotRateLimiter binding around a BriefSnapshotUploadStampStore. get() takes
 * the store from storeProvider, hands it to AppModule.INSTANCE.provideBriefSnapshotRateLimiter and
 * returns the checked result.
 */
package com.fentatro.app.di;

import com.fentatro.app.domain.brief.BriefSnapshotRateLimiter;
import com.fentatro.app.domain.brief.BriefSnapshotUploadStampStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideBriefSnapshotRateLimiter on every get(), reading store fresh from the providers each time.
 */
public final class AppModule_ProvideBriefSnapshotRateLimiterFactory implements Factory<BriefSnapshotRateLimiter> {
  /**
   * Final and set in the private constructor. The factory keeps no limiter, so each get() calls
   * the module again.
   */
  private final Provider<BriefSnapshotUploadStampStore> storeProvider;

  private AppModule_ProvideBriefSnapshotRateLimiterFactory(Provider<BriefSnapshotUploadStampStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public BriefSnapshotRateLimiter get() {
    // The store is fetched first, so an exception from its provider stops get() before the module
    // method runs.
    return provideBriefSnapshotRateLimiter(storeProvider.get());
  }

  public static AppModule_ProvideBriefSnapshotRateLimiterFactory create(Provider<BriefSnapshotUploadStampStore> storeProvider) {
    return new AppModule_ProvideBriefSnapshotRateLimiterFactory(storeProvider);
  }

  public static BriefSnapshotRateLimiter provideBriefSnapshotRateLimiter(BriefSnapshotUploadStampStore store) {
    // A null from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBriefSnapshotRateLimiter(store));
  }
}
