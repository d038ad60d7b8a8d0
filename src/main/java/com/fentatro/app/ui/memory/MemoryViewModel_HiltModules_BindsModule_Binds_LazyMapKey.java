/*
 * Holds, as a string, the class name that stands for MemoryViewModel's lazy key in the BindsModule
 * map entry.
 */
package com.fentatro.app.ui.memory;

public final class MemoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.memory.MemoryViewModel";

  static MemoryViewModel keepFieldType;
}
