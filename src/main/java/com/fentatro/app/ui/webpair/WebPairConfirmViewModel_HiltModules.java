/*
 * Registers WebPairConfirmViewModel in two Dagger map multibindings, each keyed lazily by its
 * class. BindsModule maps that key to the view model as a ViewModel, while KeyModule maps the same
 * key to true without constructing the view model.
 */
package com.fentatro.app.ui.webpair;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WebPairConfirmViewModel_HiltModules {
  private WebPairConfirmViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WebPairConfirmViewModel.class)
    public abstract ViewModel binds(WebPairConfirmViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WebPairConfirmViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
