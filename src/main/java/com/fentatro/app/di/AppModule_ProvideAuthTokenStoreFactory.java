/*
 * Maps the TokenStore binding to the AuthTokenStore type. get() fetches a TokenStore, passes it to
 * AppModule.INSTANCE.provideAuthTokenStore and returns the checked result.
 */
package com.fentatro.app.di;

import com.fentatro.app.data.auth.AuthTokenStore;
import com.fentatro.app.data.auth.TokenStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls AppModule.provideAuthTokenStore on every get(), reading tokenStore fresh from the providers each time.
 */
public final class AppModule_ProvideAuthTokenStoreFactory implements Factory<AuthTokenStore> {
  /**
   * The only state, set once and never reassigned; the factory holds no store of its own.
   */
  private final Provider<TokenStore> tokenStoreProvider;

  private AppModule_ProvideAuthTokenStoreFactory(Provider<TokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public AuthTokenStore get() {
    return provideAuthTokenStore(tokenStoreProvider.get());
  }

  public static AppModule_ProvideAuthTokenStoreFactory create(Provider<TokenStore> tokenStoreProvider) {
    return new AppModule_ProvideAuthTokenStoreFactory(tokenStoreProvider);
  }

  public static AuthTokenStore provideAuthTokenStore(TokenStore tokenStore) {
    // Rejects a null from the module with NullPointerException, so a consumer of AuthTokenStore
    // never receives null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthTokenStore(tokenStore));
  }
}
