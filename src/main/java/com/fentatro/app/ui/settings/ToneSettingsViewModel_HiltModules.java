/*
 * Registers ToneSettingsViewModel in Hilt's class-keyed view model maps. BindsModule maps the
 * class to its instance binding, and KeyModule adds a flag under the same key.
 */
package com.fentatro.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ToneSettingsViewModel_HiltModules {
  private ToneSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ToneSettingsViewModel.class)
    public abstract ViewModel binds(ToneSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ToneSettingsViewModel.class)
    public static boolean provide() {
      // The flag value is a constant; only the key's presence marks the class.
      return true;
    }
  }
}
