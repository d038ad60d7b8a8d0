/*
 * Adds MediaGalleryViewModel to two Dagger map multibindings under the same lazy class key.
 * BindsModule maps the key to the instance, typed as ViewModel.
 */
package com.fentatro.app.ui.media;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MediaGalleryViewModel_HiltModules {
  private MediaGalleryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MediaGalleryViewModel.class)
    public abstract ViewModel binds(MediaGalleryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MediaGalleryViewModel.class)
    public static boolean provide() {
      // The value is always true; this entry only records that the class key has a binding.
      return true;
    }
  }
}
