/*
 * Builds MoreViewModel instances from an auth repository provider and an app preferences provider.
 * Each get call takes one value from each provider and passes both to newInstance, so every call
 * yields a new view model, while sharing of the dependencies follows their own bindings.
 */
package com.fentatro.app.ui.more;

import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.prefs.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MoreViewModel_Factory implements Factory<MoreViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private MoreViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  @Override
  public MoreViewModel get() {
    return newInstance(authRepositoryProvider.get(), appPreferencesProvider.get());
  }

  public static MoreViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    return new MoreViewModel_Factory(authRepositoryProvider, appPreferencesProvider);
  }

  /**
   * Static path for callers that already hold both dependencies and need no providers.
   */
  public static MoreViewModel newInstance(AuthRepository authRepository,
      AppPreferences appPreferences) {
    return new MoreViewModel(authRepository, appPreferences);
  }
}
