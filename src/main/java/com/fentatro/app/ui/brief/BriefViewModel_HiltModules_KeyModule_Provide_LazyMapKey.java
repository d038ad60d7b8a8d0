/*
 * Holds the class name that serves as the lazy map key for the brief flag entry.
 */
package com.fentatro.app.ui.brief;

public final class BriefViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static BriefViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.brief.BriefViewModel";
}
