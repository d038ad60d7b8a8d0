/*
 * Dagger factory for KeyModule's boolean map value. create hands out one shared instance, and its
 * get boxes the true returned by KeyModule.provide.
 */
package com.fentatro.app.ui.webpair;

import dagger.internal.Factory;

public final class WebPairConfirmViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WebPairConfirmViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WebPairConfirmViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the shared instance until create first touches it.
   */
  private static final class InstanceHolder {
    static final WebPairConfirmViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WebPairConfirmViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
