/*
 * Derives the SSE OkHttpClient binding from another OkHttpClient. get() reads the client from
 * okHttpProvider, gives it to AppModule.INSTANCE.provideSseOkHttp and returns the checked result.
 */
package com.fentatro.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;

/**
 * Calls AppModule.provideSseOkHttp on every get(), reading okHttp fresh from the providers each time.
 */
public final class AppModule_ProvideSseOkHttpFactory implements Factory<OkHttpClient> {
  /**
   * The input client that is passed to the module; it has the same type as the value get()
   * returns.
   */
  private final Provider<OkHttpClient> okHttpProvider;

  private AppModule_ProvideSseOkHttpFactory(Provider<OkHttpClient> okHttpProvider) {
    this.okHttpProvider = okHttpProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideSseOkHttp(okHttpProvider.get());
  }

  public static AppModule_ProvideSseOkHttpFactory create(Provider<OkHttpClient> okHttpProvider) {
    return new AppModule_ProvideSseOkHttpFactory(okHttpProvider);
  }

  public static OkHttpClient provideSseOkHttp(OkHttpClient okHttp) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSseOkHttp(okHttp));
  }
}
