/*
 * Holds the string that keys ProjectsViewModel's true entry in the map of flags.
 */
package com.fentatro.app.ui.projects;

public final class ProjectsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProjectsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.projects.ProjectsViewModel";
}
