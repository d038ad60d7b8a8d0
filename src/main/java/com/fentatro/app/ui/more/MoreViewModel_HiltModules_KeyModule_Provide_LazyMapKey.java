/*
 * Holds, as a string, the class name that stands for MoreViewModel's lazy key in the KeyModule map
 * entry.
 */
package com.fentatro.app.ui.more;

public final class MoreViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.more.MoreViewModel";

  static MoreViewModel keepFieldType;
}
