/*
 * Supplies the main OkHttpClient binding from a TokenStore and a RefreshAuthenticator. get() reads
 * both, and then AppModule.INSTANCE.provideOkHttp builds the client, which is returned after a
 * null check.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.auth.RefreshAuthenticator;
import com.fentatro.app.data.auth.TokenStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import okhttp3.OkHttpClient;

/**
 * Calls AppModule.provideOkHttp on every get(), reading tokenStore and refreshAuthenticator fresh from the providers each time.
 */
public final class AppModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  /**
   * Final and assigned once; the factory keeps no client between get() calls.
   */
  private final Provider<TokenStore> tokenStoreProvider;
  private final Provider<RefreshAuthenticator> refreshAuthenticatorProvider;

  private AppModule_ProvideOkHttpFactory(Provider<TokenStore> tokenStoreProvider, Provider<RefreshAuthenticator> refreshAuthenticatorProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.refreshAuthenticatorProvider = refreshAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Arguments are evaluated left to right, so tokenStoreProvider is read before
    // refreshAuthenticatorProvider, and an exception from the first skips the second.
    return provideOkHttp(tokenStoreProvider.get(), refreshAuthenticatorProvider.get());
  }

  public static AppModule_ProvideOkHttpFactory create(Provider<TokenStore> tokenStoreProvider, Provider<RefreshAuthenticator> refreshAuthenticatorProvider) {
    return new AppModule_ProvideOkHttpFactory(tokenStoreProvider, refreshAuthenticatorProvider);
  }

  public static OkHttpClient provideOkHttp(TokenStore tokenStore, RefreshAuthenticator refreshAuthenticator) {
    // A null client from the module ends in a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttp(tokenStore, refreshAuthenticator));
  }
}
