/*
 * Fills three fields of an existing messaging service object (a push registration manager, app
 * preferences and a token store) from Dagger providers. The platform creates the service instance
 * rather than a constructor call here, so injectMembers sets its fields after construction. The
 * static inject methods let each field be set on its own. Each provider is asked for one value per
 * injectMembers call.
 */
package com.fentatro.app.push;

import com.fentatro.app.data.auth.TokenStore;
import com.fentatro.app.data.prefs.AppPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class FentatroMessagingService_MembersInjector implements MembersInjector<FentatroMessagingService> {
  private final Provider<PushRegistrationManager> pushRegistrationManagerProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private FentatroMessagingService_MembersInjector(
      Provider<PushRegistrationManager> pushRegistrationManagerProvider,
      Provider<AppPreferences> appPreferencesProvider, Provider<TokenStore> tokenStoreProvider) {
    this.pushRegistrationManagerProvider = pushRegistrationManagerProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public void injectMembers(FentatroMessagingService instance) {
    // The order of the three assignments does not matter, because each inject method only writes
    // its own field and reads no other.
    injectPushRegistrationManager(instance, pushRegistrationManagerProvider.get());
    injectAppPreferences(instance, appPreferencesProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
  }

  public static MembersInjector<FentatroMessagingService> create(
      Provider<PushRegistrationManager> pushRegistrationManagerProvider,
      Provider<AppPreferences> appPreferencesProvider, Provider<TokenStore> tokenStoreProvider) {
    return new FentatroMessagingService_MembersInjector(pushRegistrationManagerProvider, appPreferencesProvider, tokenStoreProvider);
  }

  public static void injectPushRegistrationManager(FentatroMessagingService instance,
      PushRegistrationManager pushRegistrationManager) {
    // Writes the field directly, so the field must not be private in the service class.
    instance.pushRegistrationManager = pushRegistrationManager;
  }

  public static void injectAppPreferences(FentatroMessagingService instance,
      AppPreferences appPreferences) {
    instance.appPreferences = appPreferences;
  }

  public static void injectTokenStore(FentatroMessagingService instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }
}
