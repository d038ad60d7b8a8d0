/*
 * Assembles the Retrofit binding from an OkHttpClient and a Gson. get() reads both and passes them
 * to AppModule.INSTANCE.provideRetrofit, and the ApiService and BriefSnapshotApi factories take a
 * Retrofit as their input.
 */
package com.fentatro.app.di;

import com.google.gson.Gson;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Calls AppModule.provideRetrofit on every get(), reading okHttp and gson fresh from the providers each time.
 */
public final class AppModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  /**
   * Both providers are final and set only through create().
   */
  private final Provider<OkHttpClient> okHttpProvider;
  private final Provider<Gson> gsonProvider;

  private AppModule_ProvideRetrofitFactory(Provider<OkHttpClient> okHttpProvider, Provider<Gson> gsonProvider) {
    this.okHttpProvider = okHttpProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public Retrofit get() {
    // The client is read before Gson, because Java evaluates arguments left to right.
    return provideRetrofit(okHttpProvider.get(), gsonProvider.get());
  }

  public static AppModule_ProvideRetrofitFactory create(Provider<OkHttpClient> okHttpProvider, Provider<Gson> gsonProvider) {
    return new AppModule_ProvideRetrofitFactory(okHttpProvider, gsonProvider);
  }

  public static Retrofit provideRetrofit(OkHttpClient okHttp, Gson gson) {
    // A null Retrofit from the module throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRetrofit(okHttp, gson));
  }
}
