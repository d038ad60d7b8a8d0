/*
 * Declares two Dagger modules keyed by KnowledgeTrainerViewModel's class: BindsModule puts the
 * injected view model into a map of ViewModel, and KeyModule puts true under the same key into a
 * map of booleans, listing the class there.
 */
package com.fentatro.app.ui.learning;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class KnowledgeTrainerViewModel_HiltModules {
  private KnowledgeTrainerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KnowledgeTrainerViewModel.class)
    public abstract ViewModel binds(KnowledgeTrainerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KnowledgeTrainerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
