/*
 * Holds the name string that keys SessionListViewModel's true flag entry.
 */
package com.fentatro.app.ui.sessions;

public final class SessionListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SessionListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.sessions.SessionListViewModel";
}
