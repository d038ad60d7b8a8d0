/*
 * Holds, as a string, the class name that stands for MediaGalleryViewModel's lazy key in the
 * KeyModule map entry.
 */
package com.fentatro.app.ui.media;

public final class MediaGalleryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fentatro.app.ui.media.MediaGalleryViewModel";

  static MediaGalleryViewModel keepFieldType;
}
