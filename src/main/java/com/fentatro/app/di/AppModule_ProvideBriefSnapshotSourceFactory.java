/*
 * Binds AndroidBriefSnapshotSource to the BriefSnapshotSource interface. get() fetches the Android
 * implementation and passes it to AppModule.INSTANCE.provideBriefSnapshotSource, which returns the
 * value that is injected as the interface.
 */
package com.fentatro.app.di;

import com.fentatro.app.domain.brief.AndroidBriefSnapshotSource;
import com.fentatro.app.domain.brief.BriefSnapshotSource;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideBriefSnapshotSource on every get(), reading source fresh from the providers each time.
 */
public final class AppModule_ProvideBriefSnapshotSourceFactory implements Factory<BriefSnapshotSource> {
  /**
   * Typed to the concrete class, while the factory itself yields the interface type.
   */
  private final Provider<AndroidBriefSnapshotSource> sourceProvider;

  private AppModule_ProvideBriefSnapshotSourceFactory(Provider<AndroidBriefSnapshotSource> sourceProvider) {
    this.sourceProvider = sourceProvider;
  }

  @Override
  public BriefSnapshotSource get() {
    return provideBriefSnapshotSource(sourceProvider.get());
  }

  public static AppModule_ProvideBriefSnapshotSourceFactory create(Provider<AndroidBriefSnapshotSource> sourceProvider) {
    return new AppModule_ProvideBriefSnapshotSourceFactory(sourceProvider);
  }

  public static BriefSnapshotSource provideBriefSnapshotSource(AndroidBriefSnapshotSource source) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so a
    // caller of this static method gets either a source or an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBriefSnapshotSource(source));
  }
}
