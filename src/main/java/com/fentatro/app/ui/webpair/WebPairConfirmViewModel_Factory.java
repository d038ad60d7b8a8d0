/*
 * Builds WebPairConfirmViewModel instances for Dagger. create wraps the ApiService and TokenStore
 * providers, and each get call reads both providers and passes the values to newInstance, so every
 * get returns a new view model.
 */
package com.fentatro.app.ui.webpair;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WebPairConfirmViewModel_Factory implements Factory<WebPairConfirmViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private WebPairConfirmViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public WebPairConfirmViewModel get() {
    // The providers are read in constructor-argument order: the API first, then the token store.
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static WebPairConfirmViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new WebPairConfirmViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  /**
   * Takes dependencies that are already resolved, so callers holding them can skip the providers.
   */
  public static WebPairConfirmViewModel newInstance(ApiService api, TokenStore tokenStore) {
    return new WebPairConfirmViewModel(api, tokenStore);
  }
}
