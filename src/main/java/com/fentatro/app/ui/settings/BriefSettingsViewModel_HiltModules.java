/*
 * Registers BriefSettingsViewModel in two Dagger map multibindings, both keyed lazily by its
 * class. KeyModule contributes a constant true marker under that key, and BindsModule maps the
 * same key to the view model itself, typed as ViewModel.
 */
package com.fentatro.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class BriefSettingsViewModel_HiltModules {
  private BriefSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BriefSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding with no body, because Dagger supplies the argument and returns it as the
     * map value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(BriefSettingsViewModel.class)
    public abstract ViewModel binds(BriefSettingsViewModel vm);
  }
}
