/*
 * Adds AlertsViewModel to two maps under its class key. BindsModule binds it as a ViewModel.
 * KeyModule supplies true for the same key, which records that the class can be built through
 * these maps.
 */
package com.fentatro.app.ui.reminders;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlertsViewModel_HiltModules {
  private AlertsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        AlertsViewModel.class
    )
    public abstract ViewModel binds(AlertsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        AlertsViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
