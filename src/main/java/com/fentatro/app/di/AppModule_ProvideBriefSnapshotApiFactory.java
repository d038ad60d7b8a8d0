/*
 * Produces the BriefSnapshotApi binding from Retrofit in the same way as the ApiService binding.
 * get() reads a Retrofit from the provider and passes it to
 * AppModule.INSTANCE.provideBriefSnapshotApi.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.api.BriefSnapshotApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import retrofit2.Retrofit;

/**
 * Calls AppModule.provideBriefSnapshotApi on every get(), reading retrofit fresh from the providers each time.
 */
public final class AppModule_ProvideBriefSnapshotApiFactory implements Factory<BriefSnapshotApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AppModule_ProvideBriefSnapshotApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public BriefSnapshotApi get() {
    return provideBriefSnapshotApi(retrofitProvider.get());
  }

  /**
   * The only way to build the factory, since the constructor is private.
   */
  public static AppModule_ProvideBriefSnapshotApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideBriefSnapshotApiFactory(retrofitProvider);
  }

  public static BriefSnapshotApi provideBriefSnapshotApi(Retrofit retrofit) {
    // A null BriefSnapshotApi from the module ends in a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBriefSnapshotApi(retrofit));
  }
}
