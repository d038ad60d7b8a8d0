/*
 * Builds a push registration manager from a context, an API service and a token store. get asks
 * each provider for a value and passes the values to newInstance, so each get call constructs a
 * new manager. Callers that already hold the three values can call newInstance directly.
 */
package com.fentatro.app.push;

import android.content.Context;

import com.fentatro.app.data.api.ApiService;
import com.fentatro.app.data.auth.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushRegistrationManager_Factory implements Factory<PushRegistrationManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private PushRegistrationManager_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<TokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public PushRegistrationManager get() {
    // Providers are resolved in constructor argument order: context, API service, token store.
    return newInstance(contextProvider.get(), apiProvider.get(), tokenStoreProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get is called.
   */
  public static PushRegistrationManager_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<TokenStore> tokenStoreProvider) {
    return new PushRegistrationManager_Factory(contextProvider, apiProvider, tokenStoreProvider);
  }

  public static PushRegistrationManager newInstance(Context context, ApiService api,
      TokenStore tokenStore) {
    return new PushRegistrationManager(context, api, tokenStore);
  }
}
