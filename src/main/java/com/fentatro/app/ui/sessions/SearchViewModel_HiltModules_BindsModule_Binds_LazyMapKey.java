/*
 * Keeps the name string keying SearchViewModel's ViewModel binding.
 */
package com.fentatro.app.ui.sessions;

public final class SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SearchViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.sessions.SearchViewModel";
}
