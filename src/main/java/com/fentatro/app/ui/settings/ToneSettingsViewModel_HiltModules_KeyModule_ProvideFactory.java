/*
 * Supplies the KeyModule flag for ToneSettingsViewModel through one shared factory that holds no
 * state. get and provide both return the module's constant.
 */
package com.fentatro.app.ui.settings;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ToneSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ToneSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ToneSettingsViewModel_HiltModules.KeyModule.provide();
  }

  // Holder class, so the single instance is built when create first runs. JVM class initialization
  // guarantees this happens only once.
  private static final class InstanceHolder {
    static final ToneSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ToneSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
