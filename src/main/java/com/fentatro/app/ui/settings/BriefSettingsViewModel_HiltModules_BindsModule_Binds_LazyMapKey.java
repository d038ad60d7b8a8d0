/*
 * Names the lazy map key for the BindsModule binding of BriefSettingsViewModel and declares a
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
public final class BriefSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.BriefSettingsViewModel";

  static BriefSettingsViewModel keepFieldType;
}
