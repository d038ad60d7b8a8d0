/*
 * Creates ToneSettingsViewModel from an ApiService and an AuthTokenStore. create stores the two
 * providers, and get asks the api provider first, then the token store provider. get passes both
 * values to newInstance, which calls the constructor. Each get call returns a new view model.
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
public final class ToneSettingsViewModel_Factory implements Factory<ToneSettingsViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  // Private, so create is the only way in. The providers are stored but not resolved here.
  private ToneSettingsViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ToneSettingsViewModel get() {
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static ToneSettingsViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ToneSettingsViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  // Shared by get and by direct callers that already hold both dependencies.
  public static ToneSettingsViewModel newInstance(ApiService api, AuthTokenStore tokenStore) {
    return new ToneSettingsViewModel(api, tokenStore);
  }
}
