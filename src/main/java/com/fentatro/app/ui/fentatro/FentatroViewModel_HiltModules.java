package com.fentatro.app.ui.fentatro;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FentatroViewModel_HiltModules {
  private FentatroViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds FentatroViewModel to the ViewModel map, keyed by its class, so it can be looked up by
     * class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(FentatroViewModel.class)
    public abstract ViewModel binds(FentatroViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true is only a marker. The map key records the binding.
     */
    @Provides
    @IntoMap
    @LazyClassKey(FentatroViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
