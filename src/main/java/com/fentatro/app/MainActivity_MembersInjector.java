/*
 * Assigns MainActivity's injected fields from Dagger providers. create stores the four providers;
 * injectMembers then reads three of them once per call and writes the resulting objects straight
 * into the activity, while the push registration manager's provider itself is stored so the
 * activity resolves it only when it needs it. The static inject methods each set one field, so any
 * one of them can be used alone.
 */
package com.fentatro.app;

import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.push.PushRegistrationManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PushRegistrationManager> pushRegistrationManagerProvider;

  private MainActivity_MembersInjector(Provider<AppPreferences> appPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PushRegistrationManager> pushRegistrationManagerProvider) {
    this.appPreferencesProvider = appPreferencesProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.pushRegistrationManagerProvider = pushRegistrationManagerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectAppPreferences(instance, appPreferencesProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
    // Unlike the lines above, no get() is called here: the activity receives the provider, so
    // fetching or creating the manager waits until the activity calls get() on it, possibly more
    // than once.
    injectPushRegistrationManager(instance, pushRegistrationManagerProvider);
  }

  public static MembersInjector<MainActivity> create(
      Provider<AppPreferences> appPreferencesProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PushRegistrationManager> pushRegistrationManagerProvider) {
    return new MainActivity_MembersInjector(appPreferencesProvider, authRepositoryProvider, tokenStoreProvider, pushRegistrationManagerProvider);
  }

  public static void injectAppPreferences(MainActivity instance, AppPreferences appPreferences) {
    instance.appPreferences = appPreferences;
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectTokenStore(MainActivity instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }

  /**
   * The parameter is the javax.inject form of Provider, which the dagger.internal.Provider field
   * passed by injectMembers extends.
   */
  public static void injectPushRegistrationManager(MainActivity instance,
      javax.inject.Provider<PushRegistrationManager> pushRegistrationManager) {
    instance.pushRegistrationManager = pushRegistrationManager;
  }
}
