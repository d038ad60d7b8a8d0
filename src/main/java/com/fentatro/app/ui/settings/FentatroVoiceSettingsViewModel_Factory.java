/*
 * Supplies FentatroVoiceSettingsViewModel objects to Dagger from an AppPreferences provider and a
 * provider of the concrete Android voice catalog. create stores both providers, and get resolves
 * them on each call and passes them to newInstance, which runs the constructor.
 */
package com.fentatro.app.ui.settings;

import com.fentatro.app.data.prefs.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FentatroVoiceSettingsViewModel_Factory implements Factory<FentatroVoiceSettingsViewModel> {
  private final Provider<AppPreferences> preferencesProvider;

  // The provider is typed to the concrete AndroidFentatroVoiceCatalog class, not an interface.
  // Supplying another catalog type needs this signature changed as well.
  private final Provider<AndroidFentatroVoiceCatalog> voiceCatalogProvider;

  private FentatroVoiceSettingsViewModel_Factory(Provider<AppPreferences> preferencesProvider,
      Provider<AndroidFentatroVoiceCatalog> voiceCatalogProvider) {
    this.preferencesProvider = preferencesProvider;
    this.voiceCatalogProvider = voiceCatalogProvider;
  }

  @Override
  public FentatroVoiceSettingsViewModel get() {
    // Nothing is cached here, so each call yields a new view model and asks the catalog provider
    // again. Whether that provider returns a new catalog depends on the provider.
    return newInstance(preferencesProvider.get(), voiceCatalogProvider.get());
  }

  public static FentatroVoiceSettingsViewModel_Factory create(
      Provider<AppPreferences> preferencesProvider,
      Provider<AndroidFentatroVoiceCatalog> voiceCatalogProvider) {
    return new FentatroVoiceSettingsViewModel_Factory(preferencesProvider, voiceCatalogProvider);
  }

  public static FentatroVoiceSettingsViewModel newInstance(AppPreferences preferences,
      AndroidFentatroVoiceCatalog voiceCatalog) {
    return new FentatroVoiceSettingsViewModel(preferences, voiceCatalog);
  }
}
