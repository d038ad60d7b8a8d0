/*
 * Enters ProjectsViewModel into two class-keyed maps. BindsModule binds the view model as a
 * ViewModel under that key. KeyModule puts true under the same key, marking the class as one these
 * maps can supply.
 */
package com.fentatro.app.ui.projects;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProjectsViewModel_HiltModules {
  private ProjectsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        ProjectsViewModel.class
    )
    public abstract ViewModel binds(ProjectsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ProjectsViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
