/*
 * Builds MediaGalleryViewModel instances for the Dagger graph from four providers, one for each
 * constructor dependency. create stores the providers once. Each later get call asks every
 * provider for a value, in constructor order, and passes the values to newInstance, which calls
 * the constructor directly. The factory keeps only the providers, so whether a dependency is
 * shared or fresh depends on how its provider is bound.
 */
package com.fentatro.app.ui.media;

import com.fentatro.app.data.media.MediaRepository;
import com.fentatro.app.data.media.MediaTrashCleanupController;
import com.fentatro.app.data.media.MediaTrashManager;
import com.fentatro.app.data.media.MediaTrashStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaGalleryViewModel_Factory implements Factory<MediaGalleryViewModel> {
  private final Provider<MediaRepository> repositoryProvider;

  private final Provider<MediaTrashStore> trashStoreProvider;

  private final Provider<MediaTrashManager> trashManagerProvider;

  private final Provider<MediaTrashCleanupController> trashCleanupControllerProvider;

  private MediaGalleryViewModel_Factory(Provider<MediaRepository> repositoryProvider,
      Provider<MediaTrashStore> trashStoreProvider,
      Provider<MediaTrashManager> trashManagerProvider,
      Provider<MediaTrashCleanupController> trashCleanupControllerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.trashStoreProvider = trashStoreProvider;
    this.trashManagerProvider = trashManagerProvider;
    this.trashCleanupControllerProvider = trashCleanupControllerProvider;
  }

  @Override
  public MediaGalleryViewModel get() {
    // Providers are resolved on every call and nothing is cached here, so each get yields a new
    // view model; the arguments are positional and must follow the constructor's order.
    return newInstance(repositoryProvider.get(), trashStoreProvider.get(), trashManagerProvider.get(), trashCleanupControllerProvider.get());
  }

  public static MediaGalleryViewModel_Factory create(
      Provider<MediaRepository> repositoryProvider,
      Provider<MediaTrashStore> trashStoreProvider,
      Provider<MediaTrashManager> trashManagerProvider,
      Provider<MediaTrashCleanupController> trashCleanupControllerProvider) {
    return new MediaGalleryViewModel_Factory(repositoryProvider, trashStoreProvider, trashManagerProvider, trashCleanupControllerProvider);
  }

  /**
   * Static, so a caller that already holds all four dependencies can build the view model without
   * any providers.
   */
  public static MediaGalleryViewModel newInstance(MediaRepository repository,
      MediaTrashStore trashStore, MediaTrashManager trashManager,
      MediaTrashCleanupController trashCleanupController) {
    return new MediaGalleryViewModel(repository, trashStore, trashManager, trashCleanupController);
  }
}
