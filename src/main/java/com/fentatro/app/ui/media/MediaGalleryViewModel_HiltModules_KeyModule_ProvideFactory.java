/*
 * Supplies the KeyModule map value through Dagger's Factory interface; every get call returns the
 * constant true from KeyModule.provide.
 */
package com.fentatro.app.ui.media;

import dagger.internal.Factory;

public final class MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MediaGalleryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM creates the single stateless instance the first time create is called,
   * with thread-safe class initialization.
   */
  private static final class InstanceHolder {
    private static final MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MediaGalleryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
