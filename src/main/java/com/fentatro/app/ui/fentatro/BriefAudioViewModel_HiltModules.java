/*
 * Declares two Dagger modules that register BriefAudioViewModel under its class key in two maps:
 * BindsModule maps the key to the injected view model itself, and KeyModule maps the same key to
 * true in a map of booleans.
 */
package com.fentatro.app.ui.fentatro;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BriefAudioViewModel_HiltModules {
  private BriefAudioViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BriefAudioViewModel.class)
    public abstract ViewModel binds(BriefAudioViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BriefAudioViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
