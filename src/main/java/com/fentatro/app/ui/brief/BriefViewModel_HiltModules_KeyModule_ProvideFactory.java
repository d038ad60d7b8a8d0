/*
 * Supplies the true flag for the brief view model key map entry through one shared factory
 * instance.
 */
package com.fentatro.app.ui.brief;

import dagger.internal.Factory;

public final class BriefViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BriefViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BriefViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the shared instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final BriefViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BriefViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
