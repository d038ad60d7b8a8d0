/*
 * Builds a calendar view model from a calendar repository and app preferences. get resolves both
 * providers, repository first, and constructs a new view model on each call. create only stores
 * the providers, while newInstance accepts values that are already resolved.
 */
package com.fentatro.app.ui.calendar;

import com.fentatro.app.data.calendar.CalendarRepository;
import com.fentatro.app.data.prefs.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CalendarViewModel_Factory implements Factory<CalendarViewModel> {
  private final Provider<CalendarRepository> repositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private CalendarViewModel_Factory(Provider<CalendarRepository> repositoryProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  @Override
  public CalendarViewModel get() {
    return newInstance(repositoryProvider.get(), appPreferencesProvider.get());
  }

  public static CalendarViewModel_Factory create(Provider<CalendarRepository> repositoryProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    return new CalendarViewModel_Factory(repositoryProvider, appPreferencesProvider);
  }

  public static CalendarViewModel newInstance(CalendarRepository repository,
      AppPreferences appPreferences) {
    // Argument order matches the view model constructor: repository first, then preferences.
    return new CalendarViewModel(repository, appPreferences);
  }
}
