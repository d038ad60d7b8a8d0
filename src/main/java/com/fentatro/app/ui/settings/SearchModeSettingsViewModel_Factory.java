/*
 * Supplies SearchModeSettingsViewModel objects to Dagger from an ApiService provider and an
 * AuthTokenStore provider. The token store type is AuthTokenStore, not the TokenStore used by the
 * brief settings factory. create stores the providers, and get resolves both and passes them to
 * newInstance.
 */
package com.fentatro.app.ui.settings;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SearchModeSettingsViewModel_Factory implements Factory<SearchModeSettingsViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private SearchModeSettingsViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public SearchModeSettingsViewModel get() {
    // Both providers are queried on every call in constructor order, and no view model is cached.
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static SearchModeSettingsViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new SearchModeSettingsViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  public static SearchModeSettingsViewModel newInstance(ApiService api, AuthTokenStore tokenStore) {
    return new SearchModeSettingsViewModel(api, tokenStore);
  }
}
