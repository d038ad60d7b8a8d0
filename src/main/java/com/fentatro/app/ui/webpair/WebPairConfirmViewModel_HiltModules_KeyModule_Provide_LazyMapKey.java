/*
 * Holds the class-name string for KeyModule's lazy map key, and keepFieldType starts as null.
 */
package com.fentatro.app.ui.webpair;

public final class WebPairConfirmViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WebPairConfirmViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.fentatro.app.ui.webpair.WebPairConfirmViewModel";
}
