/*
 * Holds, as a plain string, the class name behind the lazy key on BindsModule.binds.
 */
package com.fentatro.app.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.SettingsViewModel";
}
