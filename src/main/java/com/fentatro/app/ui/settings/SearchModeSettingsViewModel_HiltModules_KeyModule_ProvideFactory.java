/*
 * Exposes the KeyModule marker for SearchModeSettingsViewModel as a Dagger Factory<Boolean>.
 * create hands out one shared instance, and get boxes provide, which delegates to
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
public final class SearchModeSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SearchModeSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SearchModeSettingsViewModel_HiltModules.KeyModule.provide();
  }

  // The holder delays building the single instance until create first needs it, and JVM class
  // initialization keeps that thread safe.
  private static final class InstanceHolder {
    static final SearchModeSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SearchModeSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
