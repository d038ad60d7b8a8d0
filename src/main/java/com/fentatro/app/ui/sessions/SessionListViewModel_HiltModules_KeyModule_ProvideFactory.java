/*
 * Serves KeyModule's true value for SessionListViewModel as a Factory<Boolean>: get boxes the
 * result of provide, which delegates to KeyModule.provide. create returns one shared factory,
 * built when InstanceHolder is first loaded.
 */
package com.fentatro.app.ui.sessions;

import dagger.internal.Factory;

public final class SessionListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SessionListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SessionListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Class initialization runs once, on the first create call, so every caller receives this same
     * instance.
     */
    static final SessionListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SessionListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
