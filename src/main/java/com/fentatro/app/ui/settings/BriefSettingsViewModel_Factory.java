/*
 * Supplies BriefSettingsViewModel objects to Dagger from two providers, one for ApiService and one
 * for TokenStore. create stores the providers, and get resolves both at call time and hands them
 * to newInstance. newInstance can also be called directly to build the view model from
 * dependencies that are already resolved.
 */
package com.fentatro.app.ui.settings;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class BriefSettingsViewModel_Factory implements Factory<BriefSettingsViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private BriefSettingsViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public BriefSettingsViewModel get() {
    // Providers are read in constructor-argument order, api first and then the token store, and
    // nothing is cached between calls.
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static BriefSettingsViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new BriefSettingsViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  public static BriefSettingsViewModel newInstance(ApiService api, TokenStore tokenStore) {
    return new BriefSettingsViewModel(api, tokenStore);
  }
}
