/*
 * Injects one AppPreferences into HealthPermissionsRationaleActivity. Unlike the application's
 * injector, injectMembers calls get() at injection time, so the activity's field holds a resolved
 * instance rather than a provider.
 */
package com.fentatro.app;

import com.fentatro.app.data.prefs.AppPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class HealthPermissionsRationaleActivity_MembersInjector implements MembersInjector<HealthPermissionsRationaleActivity> {
  private final Provider<AppPreferences> appPreferencesProvider;

  private HealthPermissionsRationaleActivity_MembersInjector(
      Provider<AppPreferences> appPreferencesProvider) {
    this.appPreferencesProvider = appPreferencesProvider;
  }

  @Override
  public void injectMembers(HealthPermissionsRationaleActivity instance) {
    // Calling get() here means any failure while creating AppPreferences surfaces during
    // injection, before the activity uses the field.
    injectAppPreferences(instance, appPreferencesProvider.get());
  }

  public static MembersInjector<HealthPermissionsRationaleActivity> create(
      Provider<AppPreferences> appPreferencesProvider) {
    return new HealthPermissionsRationaleActivity_MembersInjector(appPreferencesProvider);
  }

  /**
   * Public and static, so a component can set the field with an instance it already holds.
   */
  public static void injectAppPreferences(HealthPermissionsRationaleActivity instance,
      AppPreferences appPreferences) {
    instance.appPreferences = appPreferences;
  }
}
