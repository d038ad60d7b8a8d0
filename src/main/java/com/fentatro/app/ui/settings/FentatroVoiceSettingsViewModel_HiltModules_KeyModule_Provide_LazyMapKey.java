package com.fentatro.app.ui.settings;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class FentatroVoiceSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Must equal FentatroVoiceSettingsViewModel's fully qualified name, or the key lookup misses.
  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.FentatroVoiceSettingsViewModel";

  static FentatroVoiceSettingsViewModel keepFieldType;
}
