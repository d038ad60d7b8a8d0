/*
 * Supplies the KeyModule map value: get boxes the true returned by provide into a Boolean. The
 * factory holds no state, so create hands out one shared instance, built through the holder class
 * on first use.
 */
package com.fentatro.app.ui.fentatro;

import dagger.internal.Factory;

public final class BriefAudioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BriefAudioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BriefAudioViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BriefAudioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BriefAudioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
