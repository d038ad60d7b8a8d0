/*
 * Same full class name text, here serving as the lazy map key for KeyModule's provide binding.
 */
package com.fentatro.app.ui.learning;

public final class KnowledgeTrainerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.learning.KnowledgeTrainerViewModel";

  static KnowledgeTrainerViewModel keepFieldType;
}
