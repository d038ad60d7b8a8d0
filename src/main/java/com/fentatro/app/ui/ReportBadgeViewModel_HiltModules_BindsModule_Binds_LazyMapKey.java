/*
 * Holds the class name that serves as the lazy map key for the binds entry.
 */
package com.fentatro.app.ui;

public final class ReportBadgeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ReportBadgeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.ReportBadgeViewModel";
}
