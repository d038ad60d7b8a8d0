/*
 * Supplies the KeyModule map value for KnowledgeTrainerViewModel: get boxes the true returned by
 * provide into a Boolean. The factory holds no state, so create hands out one shared instance,
 * built through the holder class on first use.
 */
package com.fentatro.app.ui.learning;

import dagger.internal.Factory;

public final class KnowledgeTrainerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static KnowledgeTrainerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KnowledgeTrainerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final KnowledgeTrainerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KnowledgeTrainerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
