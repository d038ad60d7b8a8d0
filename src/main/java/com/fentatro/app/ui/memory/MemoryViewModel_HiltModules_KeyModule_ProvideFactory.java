/*
 * Supplies the KeyModule map value through Dagger's Factory interface; every get call returns the
 * constant true.
 */
package com.fentatro.app.ui.memory;

import dagger.internal.Factory;

public final class MemoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MemoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MemoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the single stateless instance is created the first time create is called,
   * through thread-safe class initialization.
   */
  private static final class InstanceHolder {
    private static final MemoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MemoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
