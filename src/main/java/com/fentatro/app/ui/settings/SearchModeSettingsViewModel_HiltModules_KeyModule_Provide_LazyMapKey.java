/*
 * Names the lazy map key for the KeyModule marker of SearchModeSettingsViewModel and declares a
 * static field typed to that class.
 */
package com.fentatro.app.ui.settings;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SearchModeSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.SearchModeSettingsViewModel";

  static SearchModeSettingsViewModel keepFieldType;
}
