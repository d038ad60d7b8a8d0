/*
 * Keeps BriefAudioViewModel's full class name as the text key for BindsModule's lazy map binding.
 */
package com.fentatro.app.ui.fentatro;

public final class BriefAudioViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.fentatro.BriefAudioViewModel";

  static BriefAudioViewModel keepFieldType;
}
