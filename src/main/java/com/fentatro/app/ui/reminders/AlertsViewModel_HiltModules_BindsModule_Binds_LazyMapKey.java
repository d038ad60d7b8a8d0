/*
 * Stores the name string that keys AlertsViewModel's ViewModel binding.
 */
package com.fentatro.app.ui.reminders;

public final class AlertsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AlertsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.reminders.AlertsViewModel";
}
