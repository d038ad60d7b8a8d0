/*
 * Supplies the true flag for the report badge key map entry through one shared factory instance.
 */
package com.fentatro.app.ui;

import dagger.internal.Factory;

public final class ReportBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReportBadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReportBadgeViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the shared instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final ReportBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReportBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
