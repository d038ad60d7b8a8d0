/*
 * Registers the brief view model in two Dagger maps keyed lazily by its class. One map binds the
 * key to the view model as a ViewModel. The other binds the same key to a true flag marking it
 * present.
 */
package com.fentatro.app.ui.brief;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BriefViewModel_HiltModules {
  private BriefViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BriefViewModel.class)
    public abstract ViewModel binds(BriefViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BriefViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
