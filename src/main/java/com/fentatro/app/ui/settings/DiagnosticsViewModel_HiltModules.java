/*
 * Registers DiagnosticsViewModel in two Dagger map multibindings keyed lazily by its class.
 * KeyModule adds a constant true marker, and BindsModule maps the same key to the view model,
 * typed as ViewModel.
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
public final class DiagnosticsViewModel_HiltModules {
  private DiagnosticsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiagnosticsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract with no body, because Dagger supplies the injected view model as the map value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DiagnosticsViewModel.class)
    public abstract ViewModel binds(DiagnosticsViewModel vm);
  }
}
