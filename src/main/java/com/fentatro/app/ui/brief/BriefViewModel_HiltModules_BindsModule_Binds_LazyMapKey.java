/*
 * Holds the class name that serves as the lazy map key for the brief binds entry.
 */
package com.fentatro.app.ui.brief;

public final class BriefViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BriefViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.brief.BriefViewModel";
}
