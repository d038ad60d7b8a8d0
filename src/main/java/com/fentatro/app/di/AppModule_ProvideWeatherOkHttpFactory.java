/*
 * Supplies the weather OkHttpClient for injection: get() delegates to provideWeatherOkHttp, which
 * asks AppModule on each call and throws if the result is null.
 */
package com.fentatro.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;

public final class AppModule_ProvideWeatherOkHttpFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideWeatherOkHttp();
  }

  public static AppModule_ProvideWeatherOkHttpFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideWeatherOkHttp() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWeatherOkHttp());
  }

  /**
   * Initialized on the first create() call, so every caller shares one factory instance.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideWeatherOkHttpFactory INSTANCE = new AppModule_ProvideWeatherOkHttpFactory();
  }
}
