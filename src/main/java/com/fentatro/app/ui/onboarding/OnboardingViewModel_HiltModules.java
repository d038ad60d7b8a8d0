/*
 * Registers OnboardingViewModel in two maps keyed by its class. BindsModule maps the key to the
 * view model as a ViewModel. KeyModule maps the same key to true, so the set of keys alone shows
 * which classes can be built this way.
 */
package com.fentatro.app.ui.onboarding;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OnboardingViewModel_HiltModules {
  private OnboardingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        OnboardingViewModel.class
    )
    public abstract ViewModel binds(OnboardingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        OnboardingViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
