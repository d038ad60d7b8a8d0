/*
 * Registers SessionListViewModel under its class key in two maps. BindsModule binds it as a
 * ViewModel. KeyModule contributes true for the same key, so the key set shows the class is
 * available through these maps.
 */
package com.fentatro.app.ui.sessions;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SessionListViewModel_HiltModules {
  private SessionListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        SessionListViewModel.class
    )
    public abstract ViewModel binds(SessionListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        SessionListViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
