/*
 * Exposes the KeyModule marker for FentatroVoiceSettingsViewModel as a Dagger Factory<Boolean>.
 * create returns one shared instance, and get boxes the value from provide, which delegates to
 * KeyModule.provide.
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
public final class FentatroVoiceSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FentatroVoiceSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FentatroVoiceSettingsViewModel_HiltModules.KeyModule.provide();
  }

  // The holder defers creating the single instance until create first runs, and JVM class
  // initialization makes that thread safe.
  private static final class InstanceHolder {
    static final FentatroVoiceSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FentatroVoiceSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
