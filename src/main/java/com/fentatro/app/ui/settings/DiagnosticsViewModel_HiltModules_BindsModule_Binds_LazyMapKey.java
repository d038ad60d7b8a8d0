/*
 * Names the lazy map key for the BindsModule binding of DiagnosticsViewModel and declares a static
 * field typed to that class.
 */
package com.fentatro.app.ui.settings;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.settings.DiagnosticsViewModel";

  static DiagnosticsViewModel keepFieldType;
}
