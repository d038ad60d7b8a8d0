/*
 * Holds, as a plain string, the class name behind the lazy key on KeyModule.provide.
 */
package com.fentatro.app.ui.settings;

public final class ToneSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ToneSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.ToneSettingsViewModel";
}
