/*
 * Builds OnboardingViewModel instances from four providers. create keeps the providers. Each get
 * call resolves the auth repository, the preferences and the saved-state handle at that moment,
 * then passes them to newInstance, which calls the constructor in its parameter order. The profile
 * repository is never resolved here: its provider itself goes to the view model.
 */
package com.fentatro.app.ui.onboarding;

import androidx.lifecycle.SavedStateHandle;

import com.fentatro.app.data.auth.AuthRepository;
import com.fentatro.app.data.prefs.AppPreferences;
import com.fentatro.app.data.profile.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private OnboardingViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // profileRepositoryProvider is passed without calling get, so the view model decides when, or
    // whether, it obtains a ProfileRepository; newInstance takes it as a javax.inject.Provider.
    // Nothing is cached, so every call builds a new view model.
    return newInstance(authRepositoryProvider.get(), profileRepositoryProvider, appPreferencesProvider.get(), savedStateHandleProvider.get());
  }

  public static OnboardingViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new OnboardingViewModel_Factory(authRepositoryProvider, profileRepositoryProvider, appPreferencesProvider, savedStateHandleProvider);
  }

  /**
   * The arguments must follow the constructor's order (auth, profile provider, preferences,
   * saved-state handle), since they are forwarded as they are.
   */
  public static OnboardingViewModel newInstance(AuthRepository authRepository,
      javax.inject.Provider<ProfileRepository> profileRepository,
      AppPreferences appPreferences, SavedStateHandle savedStateHandle) {
    return new OnboardingViewModel(authRepository, profileRepository, appPreferences, savedStateHandle);
  }
}
