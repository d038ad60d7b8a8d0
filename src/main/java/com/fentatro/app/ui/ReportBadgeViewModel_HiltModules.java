/*
 * Registers the report badge view model in two Dagger maps keyed lazily by its class. One map
 * binds the key to the view model as a ViewModel. The other binds the same key to a true flag that
 * marks this view model as present.
 */
package com.fentatro.app.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReportBadgeViewModel_HiltModules {
  private ReportBadgeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReportBadgeViewModel.class)
    public abstract ViewModel binds(ReportBadgeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReportBadgeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
