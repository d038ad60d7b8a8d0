/*
 * Binds the SharedPreferences-backed stamp store to BriefSnapshotUploadStampStore. get() fetches
 * the concrete store, passes it to AppModule.INSTANCE.provideBriefSnapshotUploadStampStore and
 * returns the checked result. The rate-limiter binding takes this interface type as its input.
 */
package com.fentatro.app.di;

import com.fentatro.app.domain.brief.BriefSnapshotUploadStampStore;
import com.fentatro.app.domain.brief.SharedPreferencesBriefSnapshotUploadStampStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideBriefSnapshotUploadStampStore on every get(), reading store fresh from the providers each time.
 */
public final class AppModule_ProvideBriefSnapshotUploadStampStoreFactory implements Factory<BriefSnapshotUploadStampStore> {
  /**
   * The concrete SharedPreferences store provider, which is the only field and is set once in the
   * constructor.
   */
  private final Provider<SharedPreferencesBriefSnapshotUploadStampStore> storeProvider;

  private AppModule_ProvideBriefSnapshotUploadStampStoreFactory(Provider<SharedPreferencesBriefSnapshotUploadStampStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public BriefSnapshotUploadStampStore get() {
    return provideBriefSnapshotUploadStampStore(storeProvider.get());
  }

  /**
   * The only way to build the factory; it wraps the given provider without calling it.
   */
  public static AppModule_ProvideBriefSnapshotUploadStampStoreFactory create(Provider<SharedPreferencesBriefSnapshotUploadStampStore> storeProvider) {
    return new AppModule_ProvideBriefSnapshotUploadStampStoreFactory(storeProvider);
  }

  public static BriefSnapshotUploadStampStore provideBriefSnapshotUploadStampStore(SharedPreferencesBriefSnapshotUploadStampStore store) {
    // A null from the module is turned into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBriefSnapshotUploadStampStore(store));
  }
}
